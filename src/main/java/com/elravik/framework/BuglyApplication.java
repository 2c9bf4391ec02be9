/*
 * Application subclass that starts the Bugly crash reporter with the application context at
 * process startup.
 */
package com.elravik.framework;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class BuglyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CrashReport.initCrashReport(getApplicationContext());
	}

}
