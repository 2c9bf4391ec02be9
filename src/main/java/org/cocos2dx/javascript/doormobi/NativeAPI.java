/*
 * Static helpers for device info, cache size, clipboard, runtime permissions, photo upload and
 * push alias and tag registration. init stores the activity once in ctx, and many methods use it,
 * so init must run first. getPhoneState fills the cached imei, imsi, macaddr and uuid fields that
 * the getters return; until then they are empty strings. openPhoto stores UploadUrl, which
 * ImageCrop later passes to uploadFile.
 */
package org.cocos2dx.javascript.doormobi;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.cocos2dx.javascript.AppActivity;

public class NativeAPI {
	public static Activity ctx = null;
	public static String UploadUrl = "";
	public static int ImageType = 0;
	public static int UserID = 0;
	
	/**
	 * These codes are passed as the requestCode to ActivityCompat.requestPermissions, which
	 * returns them with the permission result.
	 */
	public static int WRITE_READ_STORAGE_REQUEST_CODE = 17;
	public static int INSTALL_PACKAGES_CODE = 19;

	//get phone stats
	public static int READ_PHONE_STATE_REQUEST_CODE = 16;
	public static int AUDIO_REQUEST_CODE = 18;
	public static String imei = "";
	public static String imsi = "";
	public static String macaddr = "";
	public static String uuid = "";
	
	public static boolean bInited = false;

	public static int channel = 0;

	public static String shareData = "";
	
	public static int getChannelId() {
		return channel;
	}
	
	public static void init(Activity ctx) {
		// Later calls are ignored, so ctx keeps the first activity passed in.
		if (!bInited) {
			NativeAPI.ctx = ctx;
			bInited = true;
		}
	}

	public static String getDeviceID() {
		// Returns the model name from Build.MODEL, not a per-device identifier.
		return android.os.Build.MODEL;
	}

	public static String getDeviceUUID() {
		return uuid;
	}

	public static String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getDeviceBrand() {
		return Build.BRAND; // android.os.Build.BRAND
	}

	public static void createFile () {
		Const.InitDoorMobiDIR(ctx);
	}
	
	public static long getFolderSize(File file){
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			// For a path that is not a readable directory, listFiles gives null and the loop
			// throws. The catch then returns the size summed so far, which is 0 at the top level.
			for (int i = 0; i < fileList.length; i++)
			{
				// 如果下面还有文件
				if (fileList[i].isDirectory())
				{
					size = size + getFolderSize(fileList[i]);
				}
				else
				{
					size = size + fileList[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}
		
	public static String getCacheFileSize(String url) {
		float size = getFolderSize(new File(url));
		// Bytes are converted to megabytes rounded to two decimals: 5,242,880 bytes gives 5.0,
		// while 3,000 bytes is about 0.0029 and rounds to 0.
		float size_number = Math.round(size/1024f/1024f * 100)/100f;
		// A non-empty folder that rounds to 0, such as 3,000 bytes, is shown as 0.01 so it does
		// not read as empty.
		if (size_number == 0) {
			if (size == 0) {
				size_number = 0f;
			}
			else {
				size_number = 0.01f;
			}
		}
		
		return size_number+"";
	}
	
	// 复制内容到剪贴板
	public static void copyToClip(final String text) {
		// runOnUiThread moves clipboard access to the UI thread; from another thread the copy
		// happens after this method returns.
		ctx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ClipboardManager cm = (ClipboardManager) ctx
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData mClipData = ClipData.newPlainText("text", text);
				cm.setPrimaryClip(mClipData);
			}
		});
	}

	public static String getMacAddr() {
		return macaddr;
	}

	public static String getShare() {
		return shareData;
	}

	public static void setShare(String str) {
		shareData = str;
	}

	public static String getIMEI() {
		return imei;
	}

	public static String getIMSI() {
		return imsi;
	}

	/**
	 * 上传图片文件，并把结果回调给JS
	 */
	public static void uploadFile(String url, String fileName) {
		// A new FilePull per call keeps each upload's state separate; the full path comes from
		// QpUtils.getPngPathNameFromFile.
		final String pngfile = QpUtils.getPngPathNameFromFile(fileName);
		
		IFilePullListener listener =  new IFilePullListener() {
			@Override
			public void onDownloadResult(int result, String file) {
				// 上传成功才回调JS
				if (result != ESUCCESS) return;
				String jsText = "cc.vv.Tools.triggerEvent(\"uploadFileSuccess\", \""+file+"\")";
				AppActivity.doJsFunction(jsText);
			}
		};
		
		FilePull filePull = new FilePull();
		filePull.push(ctx, url, pngfile, listener);
	}
	
	public static void getPhoneState() {
		imei = Utils.getImei(ctx);
		imsi = Utils.getImsi(ctx);
		macaddr = Utils.getDeviceMac(ctx);
		uuid = Utils.getDeviceUUID(ctx);
	}

	public static void requestPermission(int code, String permission, boolean bGoAppDetail) {
		// 未授权且不需要说明，一般是被永久拒绝了
		if( !ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission) && !checkPermission(permission) ){
			if (bGoAppDetail) {
				// 应用详情权限界面让用户手工设置
	
				// 统一用的是ACTION_APPLICATION_DETAILS_SETTINGS
				Intent localIntent = new Intent();
				localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				localIntent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
				ctx.startActivity(localIntent);
			}
		}
		// 还可以询问用户，再次请求该权限
		else if( ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission) && !checkPermission(permission) ) {	
			ActivityCompat.requestPermissions(ctx, new String[]{permission}, code);
		}
	}
	
	public static boolean checkPermission(String permission) {
		return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	public static void applyFirstPermission(int code, String permission) {
		ActivityCompat.requestPermissions(ctx, new String[]{permission}, code);
	}

	// ! 一些帮助类
	public static void openPhoto (String fileName, String url, int type, int userId) {
		ImageType = type;
		UserID = userId;
		UploadUrl = url;
		
		ImageCrop.openPhoto(fileName);
	}

	// 加入QQ群
	public static boolean joinQQGroup(String key) {
		Intent intent = new Intent();
		// The key is parsed as a complete Uri with no target component, so the system picks the
		// handling app; with none, startActivity throws and the toast is shown.
		intent.setData(Uri.parse(""+key));
		
		try{
			ctx.startActivity(intent);// 发起请求
			return true;
		}catch(Exception e) {
			// 未安装手Q或安装的版本不支持
			Toast.makeText(ctx, "未安装QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
		    return false;
		}
	}
	
	// ! JPUSH 
	private static int aliasSequence=1;
	
	/**
	 * Each call passes a sequence number one higher than the last, so every JPush request can be
	 * matched to its result callback.
	 */
	public static void setJPushAlias(String alias) {
		// An empty or null alias returns before the sequence advances.
		if (TextUtils.isEmpty(alias)) return;
		
		JPushInterface.setAlias(NativeAPI.ctx, aliasSequence, alias);
		aliasSequence++;
	}
	
	private static int tagSequence=1;
	
	public static void setJPushTag(String tag) {
		if (TextUtils.isEmpty(tag)) return;
		// Each call sends a set holding only this tag, with its own sequence counter separate from
		// aliasSequence.
		Set<String> tagSet = new LinkedHashSet<String>();
		tagSet.add(tag);
		JPushInterface.setTags(NativeAPI.ctx, tagSequence, tagSet);
		tagSequence++;
	}
}
