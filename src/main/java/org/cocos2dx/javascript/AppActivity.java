/*
 * Main activity that joins the game script to native code. onCreate reads the channel, starts
 * NativeAPI, ImageCrop and PluginWrapper with this activity, and keeps itself and a HallMgr in
 * static fields. The script's static calls use those fields, and HallMgr's download callbacks come
 * back as script events.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elravik.framework.PluginWrapper;

import org.cocos2dx.javascript.doormobi.HallMgr;
import org.cocos2dx.javascript.doormobi.IHallMgrListener;
import org.cocos2dx.javascript.doormobi.ImageCrop;
import org.cocos2dx.javascript.doormobi.NativeAPI;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity implements IHallMgrListener {
	private static AppActivity app = null;
	private static HallMgr hallMgr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// A missing key gives 0. No meta-data at all throws, is caught below, and leaves
			// NativeAPI.channel unchanged.
			NativeAPI.channel = metaData.getInt("CHANNEL");
		} catch (Exception e) {
			e.printStackTrace();
		}
		NativeAPI.init(this);
		ImageCrop.getInstance().init(this);
		PluginWrapper.init(this);
		hallMgr = new HallMgr(this, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The gallery pick started by NativeAPI.openPhoto comes back here and must reach
		// ImageCrop.
		ImageCrop.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	// 在GL线程中执行JS
	public static void doJsFunction(final String jsText) {
		app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(jsText);
			}
		});
	}

	// ! 游戏脚本只能调用静态方法
	public static void downloadPkg(int sizeTotal, String url) {
		// These static calls throw a null pointer exception until onCreate has set app and
		// hallMgr.
		hallMgr.downloadPkg(app, sizeTotal, url);
	}

	public static void cancelDownload() {
		hallMgr.cancelDownload();
	}

	public static void installPkg(String pkgName) {
		hallMgr.installPkg(app, pkgName);
	}

	@Override
	public void onDownloadPkgSuccess() {
		doJsFunction("cc.vv.Tools.triggerEvent(\"downloadPkgSuccess\")");
	}

	@Override
	public void onDownloadPkgProgress(int percent) {
		// The percent goes into the script as a number, so 42 gives downloadPkgProgress, 42.
		doJsFunction("cc.vv.Tools.triggerEvent(\"downloadPkgProgress\", " + percent + ")");
	}

	@Override
	public void onDownloadPkgFailure() {
		doJsFunction("cc.vv.Tools.triggerEvent(\"downloadPkgFailure\")");
	}
}
