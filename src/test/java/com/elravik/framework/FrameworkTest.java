/*
 * Robolectric tests of the plug-in layer. They cover the crash plug-in against CrashReport, the
 * payment plug-in's init, success, cancel and error results as they reach NativeInvoker, and a
 * share result posted to the main thread. Payment tests start the game server and wait for each
 * expected result before going on.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alipay.sdk.app.PayTask;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Hashtable;

import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONObject;
import org.junit.Test;

/** The plug-ins, created as the engine's plug-in layer creates them, once the app has started. */
public class FrameworkTest extends AppTestBase {
	/**
	 * Pay results are matched as this prefix, the plug-in's slash-form class name, followed by
	 * code and message; see IAPWrapper.onPayResult.
	 */
	private static final String PAY = "pay com/elravik/framework/IAPOnlineZfbx ";

	@Test
	public void crashReporting() throws Exception {
		CrashBugly crash = new CrashBugly(activity);
		crash.setUserIdentifier("player-42");
		assertEquals("player-42", CrashReport.getUserId());
		crash.setUserSceneTag("12");
		// A numeric string is taken as the scene tag id.
		assertEquals(12, CrashReport.getUserSceneTagId(activity));
		crash.setUserSceneTag(new JSONObject("{\"room\":\"8888\",\"level\":3}"));
		assertEquals("8888", CrashReport.getUserData(activity, "room"));
		// A JSON object becomes user data per key, with numbers stored as text.
		assertEquals("3", CrashReport.getUserData(activity, "level"));
		crash.leaveBreadcrumb("lobby");
		crash.reportException("GameError", "bad card");
		try {
			crash.testJavaCrash();
			fail("no crash");
		} catch (RuntimeException expected) {
		}
		crash.testNativeCrash();
		crash.testBlockCrash(); // testANRCrash blocks for minutes on purpose: not run
		assertTrue(crash.isFunctionSupported("testBlockCrash"));
		assertFalse(crash.isFunctionSupported("fly"));
		assertEquals("2.0.0_2.2.2", crash.getPluginVersion());
		assertEquals("2.2.2", crash.getSDKVersion());
	}

	private static Hashtable<String, String> product(String price) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("Product_Id", "gold_60");
		info.put("Product_Name", "60 gold");
		info.put("Product_Price", price);
		info.put("Role_Id", "42");
		return info;
	}

	/**
	 * Clearing after each match lets the next call's result be waited for on its own.
	 */
	private static void payResult(String result) throws InterruptedException {
		waitFor(() -> NativeInvoker.results.contains(PAY + result));
		NativeInvoker.results.clear();
	}

	@Test
	public void alipayPurchase() throws Exception {
		startServer();
		IAPOnlineZfbx iap = new IAPOnlineZfbx(activity);
		// Creating the plug-in is expected to report code 5 before any payment.
		payResult("5 init success");
		assertEquals("878", iap.getPluginId());
		assertEquals("2.0.0_15.5.5", iap.getPluginVersion());
		assertEquals("15.5.5", iap.getSDKVersion());

		iap.payForProduct(product("6")); // Alipay's stand-in answers unpaid
		payResult("2 pay cancel");
		// The order id is expected to begin with the Role_Id that product gives.
		assertTrue(iap.getOrderId().startsWith("42-"));
		try {
			PayTask.setResultStatus("9000");
			iap.payForProduct(product("6"));
			payResult("0 pay success");
		} finally {
			// Restored even when an assertion fails, so later payments get the unpaid answer
			// again.
			PayTask.setResultStatus("6001");
		}
	}

	@Test
	public void purchaseErrors() throws Exception {
		startServer();
		IAPOnlineZfbx iap = new IAPOnlineZfbx(activity);
		payResult("5 init success");
		assertTrue(iap.isFunctionSupported("payForProduct"));
		assertFalse(iap.isFunctionSupported("refund"));

		Hashtable<String, String> noRole = product("6");
		noRole.remove("Role_Id");
		// A product without Role_Id is expected to give code 4.
		iap.payForProduct(noRole);
		payResult("4 something is null");

		iap.payForProduct(product("free")); // the order server says no
		// A rejected order gives code 1, with the server's reply passed on unchanged.
		payResult("1 {\"status\":\"fail\",\"msg\":\"bad order\"}");

		// With no active network the result is expected to be code 3.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		iap.payForProduct(product("6"));
		payResult("3 Network not available!");
	}

	@Test
	public void shareResultReachesTheGame() throws Exception {
		InterfaceShare share = new InterfaceShare() {
		};
		ShareWrapper.onShareResult(share, 0, "share success");
		// The expected bridge name is the share class's name with 2 appended, with dots as
		// slashes.
		String bridge = (share.getClass().getName() + "2").replace('.', '/');
		waitFor(() -> NativeInvoker.results.contains("share " + bridge + " 0 share success"));
	}
}
