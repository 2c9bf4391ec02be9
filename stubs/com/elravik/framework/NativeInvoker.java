/*
 * Stand-in for the engine's native plug-in layer, which passes the plug-ins' results on to
 * the game's script. It prints each result it is given and keeps them in order.
 */
package com.elravik.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeInvoker {
	public static final List<String> results = new CopyOnWriteArrayList<String>();

	private static void keep(String kind, String className, int code, String msg) {
		String result = kind + " " + className + " " + code + " " + msg;
		System.out.println("[plug-in result] " + result);
		results.add(result);
	}

	public static void nativeOnShareResult(String className, int code, String msg) {
		keep("share", className, code, msg);
	}

	public static void nativeOnPayResult(String className, int code, String msg) {
		keep("pay", className, code, msg);
	}
}
