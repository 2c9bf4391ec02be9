/*
 * Stand-in for the JPush push service's client (its Android SDK is not served): it prints
 * and keeps each alias and tag set that it is given, with its sequence number.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class JPushInterface {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static void keep(String call) {
		System.out.println("[JPush] " + call);
		calls.add(call);
	}

	public static void setAlias(Context context, int sequence, String alias) {
		keep("alias " + sequence + " " + alias);
	}

	public static void setTags(Context context, int sequence, Set<String> tags) {
		keep("tags " + sequence + " " + tags);
	}
}
