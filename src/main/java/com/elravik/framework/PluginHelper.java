/*
 * Shared plug-in helpers: developer settings read from an asset file, a debuggable check that
 * gates debug logs, error logging and a network check. The settings and the debuggable check read
 * PluginWrapper's context, so PluginWrapper.init must come first.
 */
package com.elravik.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.cocos2dx.javascript.doormobi.QpUtils;

public class PluginHelper {
	private static final String LOG_TAG = "PluginHelper";
	// the developer settings, shipped in the assets
	private static final String PARAMS_FILE = "developer.properties";

	/**
	 * Never returns null. A missing or unreadable file, or no context yet, is logged and leaves
	 * the table empty.
	 */
	public static Hashtable<String, String> getParamsInfo() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		try {
			InputStream in = PluginWrapper.getContext().getAssets().open(PARAMS_FILE);
			Properties props = new Properties();
			try {
				props.load(in);
			} finally {
				in.close();
			}
			for (String key : props.stringPropertyNames()) {
				params.put(key, props.getProperty(key));
			}
		} catch (Exception e) {
			LogE(LOG_TAG, "getParamsInfo error", e);
		}
		return params;
	}

	public static boolean getDebugModeStatus() {
		// Throws if PluginWrapper.init has not run, because the context is then null.
		return (PluginWrapper.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void LogD(String tag, String msg) {
		if (getDebugModeStatus()) {
			Log.d(tag, msg);
		}
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogE(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}

	public static boolean networkReachable(Context ctx) {
		return QpUtils.hasNetwork(ctx);
	}
}
