/*
 * Writes debug messages to the Android log under one tag.
 */
package org.cocos2dx.javascript.doormobi;

import android.util.Log;

public class QpLog {
	private static final String TAG = "QpLog";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
