/*
 * Robolectric tests of NativeAPI as the game script calls it. They cover device details with and
 * without the phone permission, working folders and cache size, the clipboard, share text,
 * permission requests, the QQ group link, and JPush alias and tag numbering. Each test starts from
 * a freshly launched AppActivity, so NativeAPI has been initialised with it.
 */
package org.cocos2dx.javascript.doormobi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The game hall calls, made as the game's script makes them once the app has started. */
public class NativeAPITest extends AppTestBase {
	private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

	@Test
	public void deviceInfo() {
		assertEquals(Build.MODEL, NativeAPI.getDeviceID());
		assertEquals(Build.VERSION.RELEASE, NativeAPI.getOSVersion());
		assertEquals(Build.BRAND, NativeAPI.getDeviceBrand());
		assertEquals(7, NativeAPI.getChannelId()); // the manifest's channel

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("867530912345678");
		shadowOf(tm).setSubscriberId("460001234567890");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		shadowOf(tm).setReadPhoneStatePermission(false);
		// getIMEI and getIMSI are expected to follow the latest getPhoneState, so they stay empty
		// while the permission is refused.
		NativeAPI.getPhoneState(); // refused
		assertEquals("", NativeAPI.getIMEI());
		assertEquals("", NativeAPI.getIMSI());

		shadowOf(tm).setReadPhoneStatePermission(true);
		NativeAPI.getPhoneState();
		assertEquals("867530912345678", NativeAPI.getIMEI());
		assertEquals("460001234567890", NativeAPI.getIMSI());
		// The device UUID is the name-based UUID of ANDROID_ID, made the way Utils.getDeviceUUID
		// makes it.
		assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes()).toString(), NativeAPI.getDeviceUUID());
		assertEquals(Utils.getDeviceMac(activity), NativeAPI.getMacAddr());
	}

	@Test
	public void createFileMakesTheWorkingFolders() {
		NativeAPI.createFile();
		assertTrue(new File(Const.QPWDIR).isDirectory());
		assertTrue(new File(Const.QPPPNGDIR).isDirectory());
		// The image folder is expected to sit inside the working folder.
		assertTrue(Const.QPPPNGDIR.startsWith(Const.QPWDIR) && Const.QPWDIR.endsWith("/.doormobi/"));
		assertEquals(1, Const.versionCode); // the manifest's versionCode
	}

	@Test
	public void cacheSizeInMegabytes() throws Exception {
		NativeAPI.createFile();
		File folder = new File(Const.QPPPNGDIR);
		// A missing path and an empty folder both give 0.0.
		assertEquals("0.0", NativeAPI.getCacheFileSize(Const.QPWDIR + "missing"));
		assertEquals("0.0", NativeAPI.getCacheFileSize(folder.getPath()));
		try (RandomAccessFile f = new RandomAccessFile(new File(folder, "small.png"), "rw")) {
			f.setLength(100);
		}
		// 100 bytes is about 0.0001 MB, yet it shows as 0.01, so a small non-zero size is not
		// shown as zero.
		assertEquals("0.01", NativeAPI.getCacheFileSize(folder.getPath()));
		File sub = new File(folder, "sub");
		sub.mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(new File(sub, "big.png"), "rw")) {
			f.setLength(1572864 - 100); // with small.png: 1.5 MB, counted down the tree
		}
		// 1572864 bytes is 1.5 × 1048576, counted through the subfolder, which gives 1.5 with no
		// trailing zero.
		assertEquals("1.5", NativeAPI.getCacheFileSize(folder.getPath()));
	}

	@Test
	public void copyToClip() throws Exception {
		NativeAPI.copyToClip("room 8888");
		// Waits, because the clip may be set only once the main looper runs.
		waitFor(() -> ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("room 8888", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void shareData() {
		NativeAPI.setShare("{\"room\":8888}");
		// The share text comes back exactly as it was set.
		assertEquals("{\"room\":8888}", NativeAPI.getShare());
	}

	/** The next screen started, past the permission requests. */
	private Intent nextScreen() {
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
		return intent;
	}

	@Test
	public void permissions() {
		assertFalse(NativeAPI.checkPermission(PHONE));
		NativeAPI.applyFirstPermission(NativeAPI.READ_PHONE_STATE_REQUEST_CODE, PHONE);
		assertArrayEquals(new String[] { PHONE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// READ_PHONE_STATE_REQUEST_CODE is expected to be 16.
		assertEquals(16, shadowOf(activity).getLastRequestedPermission().requestCode);

		// the user may still be asked: asked again
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
		NativeAPI.requestPermission(17, PHONE, true);
		assertEquals(17, shadowOf(activity).getLastRequestedPermission().requestCode);
		// No details screen opens while the user can still be asked.
		assertNull(nextScreen());

		// can't be asked: the app's details screen, only where bGoAppDetail is set
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
		NativeAPI.requestPermission(18, PHONE, false);
		// With bGoAppDetail false, nothing is started.
		assertNull(nextScreen());
		NativeAPI.requestPermission(18, PHONE, true);
		Intent detail = nextScreen();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, detail.getAction());
		assertEquals(Uri.parse("package:org.doormobi.chess"), detail.getData());
		// Still 17: when the user can't be asked, no new request is made and only the details
		// screen opens.
		assertEquals(17, shadowOf(activity).getLastRequestedPermission().requestCode);

		// already granted: nothing
		shadowOf(activity.getApplication()).grantPermissions(PHONE);
		assertTrue(NativeAPI.checkPermission(PHONE));
		NativeAPI.requestPermission(19, PHONE, true);
		assertNull(nextScreen());
		// Once the permission is granted, there is no new request and no screen.
		assertEquals(17, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void joinQQGroup() {
		String key = "mqqopensdkapi://bizAgent/qm/qr?k=abc";
		// With checkActivities on, starting an intent that nothing resolves fails, as it would on
		// a device.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(NativeAPI.joinQQGroup(key)); // nothing can take it
		assertEquals("未安装QQ或安装的版本不支持", ShadowToast.getTextOfLatestToast());

		ResolveInfo qq = new ResolveInfo();
		qq.activityInfo = new ActivityInfo();
		qq.activityInfo.packageName = "com.tencent.mobileqq";
		qq.activityInfo.name = "JumpActivity";
		// Registering a QQ activity for the link's data makes the link resolvable.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent().setData(Uri.parse(key)), qq);
		assertTrue(NativeAPI.joinQQGroup(key));
		// The group key is passed as the intent's data.
		assertEquals(Uri.parse(key), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void jpushAliasAndTagTakeTheNextSequenceNumber() {
		JPushInterface.calls.clear();
		NativeAPI.setJPushAlias("");
		NativeAPI.setJPushTag(null);
		// An empty alias and a null tag send nothing.
		assertTrue(JPushInterface.calls.isEmpty());

		NativeAPI.setJPushAlias("u1");
		NativeAPI.setJPushAlias("u2");
		NativeAPI.setJPushTag("vip");
		String first = JPushInterface.calls.get(0);
		// The counter's start depends on earlier calls in the process, so it is read from the
		// first record; the following calls must take the next numbers.
		int seq = Integer.parseInt(first.split(" ")[1]);
		assertEquals("alias " + seq + " u1", first);
		assertEquals("alias " + (seq + 1) + " u2", JPushInterface.calls.get(1));
		// The tag is sent as a set, shown in brackets.
		assertTrue(JPushInterface.calls.get(2).matches("tags \\d+ \\[vip\\]"));
	}
}
