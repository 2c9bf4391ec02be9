/*
 * Device and package details read from Android system services for the game hall.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 设备信息；平台拒绝时（无权限、无服务）返回空串
 */
public class Utils {

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Returns 0 when the package lookup fails.
			return 0;
		}
	}

	public static String getImei(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			// A null id from the platform also becomes an empty string, so callers never see null.
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getImsi(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceMac(Context ctx) {
		try {
			WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	// 由设备的 ANDROID_ID 得出的 UUID
	public static String getDeviceUUID(Context ctx) {
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// No ANDROID_ID gives an empty string rather than a UUID of no bytes.
		if (androidId == null || androidId.length() == 0) {
			return "";
		}
		// A name-based UUID of the id's bytes, so the same ANDROID_ID gives the same UUID every
		// time, as NativeAPITest checks.
		return UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
	}
}
