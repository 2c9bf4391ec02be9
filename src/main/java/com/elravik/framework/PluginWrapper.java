/*
 * Static holder of the app context and a main-thread handler for the plug-ins. init, called from
 * AppActivity.onCreate, must run before getContext or runOnMainThread is used.
 */
package com.elravik.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
	private static Context sContext = null;
	private static Handler sMainThreadHandler = null;
	// handed in by the CocosPlay runtime; none without it
	private static Object sCocosPlayBridge = null;

	public static void init(Context context) {
		sContext = context;
		sMainThreadHandler = new Handler(Looper.getMainLooper());
	}

	public static Context getContext() {
		return sContext;
	}

	public static void runOnMainThread(Runnable r) {
		sMainThreadHandler.post(r);
	}

	public static Object getCocosPlayBridge() {
		return sCocosPlayBridge;
	}
}
