/*
 * Adapts the Bugly crash reporter to the framework's crash-plugin interface. The constructor
 * stores the context and reads the debug flag and plugin parameters, but it does not start the
 * reporter. BuglyApplication.onCreate starts it, so the CrashReport calls here rely on that having
 * run first. Each interface call is logged at debug level and then mapped onto a CrashReport call:
 * user id, caught-exception reports and scene tags. Test methods deliberately crash or block the
 * app.
 */
package com.elravik.framework;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class CrashBugly implements InterfaceCrash {

	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final String LOG_TAG = "CrashBugly";
	
	/**
	 * The part after the underscore equals SDK_VERSION; getPluginVersion returns the whole string
	 * unchanged.
	 */
	private static final String PLUGIN_VERSION = "2.0.0_2.2.2";
	private static final String PLUGIN_ID = "445";
	private static final String SDK_VERSION = "2.2.2";

	// ===========================================================
	// Fields
	// ===========================================================
	
	private Context mContext = null;
	private InterfaceCrash mAdapter = null;
	private boolean mDebug = false;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public CrashBugly(Context context) {		
		mContext = context;
		mAdapter = this;
		// The debug flag and parameters are read once, here; later changes in PluginHelper are not
		// seen by this instance.
		mDebug = PluginHelper.getDebugModeStatus();
		configDeveloperInfo(PluginHelper.getParamsInfo());
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	protected void LogE(String msg, Exception e) {
		// Callers may pass null for the exception, in which case the message is logged without a
		// stack trace.
		if (e == null) {
			PluginHelper.LogE(LOG_TAG, msg);
		}
		else {
			PluginHelper.LogE(LOG_TAG, msg, e);
		}
	}

	protected void LogD(String msg) {
		// A failure inside debug logging is reported through LogE so it never reaches the calling
		// method.
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}
	
	private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");

		// Posts an empty task to the main thread, because the reporter was already started in the
		// Application's onCreate and nothing is left to configure.
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				//在之前得applicaiton中已启动
			}
		});
	}

	// ===========================================================
	// functions for interface
	// ===========================================================

	@Override
	public void setUserIdentifier(String username) {
		LogD("setUserIdentifier(" + username + ") invoked!");
		CrashReport.setUserId(username);
	}

	@Override
	public void leaveBreadcrumb(String breadcrumb) {
		// Breadcrumbs are only logged; nothing is forwarded to the reporter.
		LogD("leaveBreadcrumb(" + breadcrumb + ") invoked!");
	}

	@Override
	public void reportException(String name,String message) {
		LogD("reportException(" + name + "," + message + ") invoked!");
		// Only message becomes the Throwable's text; name is logged but not sent, and the recorded
		// stack trace is the one from this call site.
		CrashReport.postCatchedException(new Throwable(message));
	}
	
	@Override
	public String getPluginVersion() {
		LogD("getPluginVersion() invoked!");
		return PLUGIN_VERSION;
	}

	@Override
	public String getSDKVersion() {
		LogD("getSDKVersion() invoked!");
		return SDK_VERSION;
	}
	
	@Override
	public boolean isFunctionSupported(String functionName) {
		LogD("isFunctionSupported(" + functionName + ")invoked!");
		// Matches by name only, against all public methods including inherited ones. Any overload
		// counts, and Object methods such as toString also return true; for example,
		// "setUserSceneTag" gives true and "missing" gives false.
		Method[] methods = CrashBugly.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(functionName) == true) {
				return true;
			}
		}
		return false;
	}
	
	public void setUserSceneTag(String stag) {
		LogD("setUserSceneTag(" + stag + ") invoked!");
		// The tag must be a decimal integer string; "12" works, but "home" makes Integer.valueOf
		// throw NumberFormatException.
		CrashReport.setUserSceneTag(mContext, Integer.valueOf(stag));
	}
	
	public void setUserSceneTag(JSONObject jsonData) {
		LogD("getSDKVersion() invoked!");
		// Each top-level key becomes one user-data entry, and optString turns non-string values
		// such as numbers or nested objects into their string form.
		Iterator<String> iter = jsonData.keys();
		while (iter.hasNext()) {
			String key =  iter.next();
            CrashReport.putUserData(mContext, key, jsonData.optString(key));
		}
	}
	
	public void testANRCrash() {
		// This and the three methods below deliberately trigger the named failure through the
		// reporter, so that reporting can be checked end to end.
		LogD("testANRCrash() invoked!");
		CrashReport.testANRCrash();
	}
	
	public void testBlockCrash() {
		LogD("testBlockCrash() invoked!");
		CrashReport.testBlockCrash();
	}
	
	public void testJavaCrash() {
		LogD("testJavaCrash() invoked!");
		CrashReport.testJavaCrash();
	}
	
	public void testNativeCrash() {
		LogD("testNativeCrash() invoked!");
		CrashReport.testNativeCrash();
	}

}
