package com.elravik.framework;

import android.util.Log;

public class Statistics {
	private static final String LOG_TAG = "Statistics";

	// the statistics server is not part of this program: the result is logged
	public static void onActionResult(String className, int code, String msg) {
		Log.i(LOG_TAG, className + " result " + code + ": " + msg);
	}
}
