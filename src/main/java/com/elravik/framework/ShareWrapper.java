/*
 * Hands a share result to the main thread as a ShareResultNotifier.
 */
package com.elravik.framework;

public class ShareWrapper {
	public static void onShareResult(InterfaceShare share, int code, String msg) {
		PluginWrapper.runOnMainThread(new ShareResultNotifier(share, code, msg));
	}
}
