/*
 * Static helpers for in-app payment plug-ins. getOrderInfo turns a product table into order
 * fields. getPayOrderId posts those fields as a UTF-8 form to the OrderURL setting and hands the
 * reply text, or a failure, to the listener. onPayResult reports an outcome both to the logged
 * statistics and to the native layer. Both URL settings come from PluginHelper.getParamsInfo,
 * which gives an empty table until PluginWrapper.init has run.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.cocos2dx.javascript.doormobi.QpHttp;
import org.cocos2dx.javascript.doormobi.QpIHttpListener;

public class IAPWrapper {
	private static final String LOG_TAG = "IAPWrapper";

	// the product info's keys that an order needs, and their names in the order
	private static final String[][] ORDER_KEYS = {
		{ "Product_Id", "product_id" },
		{ "Product_Name", "product_name" },
		{ "Product_Price", "product_price" },
	};

	/**
	 * Returns null when userID is null or any of the three product keys is missing; otherwise it
	 * returns a new table. Example: Product_Id gold_60, Product_Name 60 gold, Product_Price 6 and
	 * Role_Id 42 with user u1 give product_id, product_name, product_price and user_id u1, and
	 * Role_Id is not copied.
	 */
	public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> productInfo, String userID) {
		if (userID == null) {
			return null;
		}
		Hashtable<String, String> orderInfo = new Hashtable<String, String>();
		for (String[] key : ORDER_KEYS) {
			String value = productInfo.get(key[0]);
			if (value == null) {
				return null;
			}
			orderInfo.put(key[1], value);
		}
		orderInfo.put("user_id", userID);
		return orderInfo;
	}

	public static String replaceNotifyURL(Class<?> adapterClass, String url) {
		String notifyUrl = PluginHelper.getParamsInfo().get("NotifyURL");
		// A non-empty NotifyURL setting wins over the given url, and the settings file is read
		// anew on each call.
		return notifyUrl == null || notifyUrl.isEmpty() ? url : notifyUrl;
	}

	// posts the order as a form to the order server, and hands its whole reply on
	public static void getPayOrderId(Context ctx, Hashtable<String, String> orderInfo, final SdkHttpListener listener) {
		final ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try {
			StringBuilder form = new StringBuilder();
			// Hashtable order is not fixed, so the pairs come in any order. Each key and value is
			// URL-encoded, so user_id with value a b becomes user_id=a+b. A null value throws here
			// and ends in onError.
			for (Map.Entry<String, String> entry : orderInfo.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			new QpHttp(new QpIHttpListener() {
				@Override
				public void onHttpSuccess() {
					listener.onResponse(new String(reply.toByteArray()));
				}

				@Override
				public void onHttpError(int code) {
					listener.onError();
				}

				@Override
				public void onHttpReceive(byte[] data) {
					// Chunks may arrive over several calls; they are kept until onHttpSuccess
					// turns them into one string.
					reply.write(data, 0, data.length);
				}
			}).postData(ctx, PluginHelper.getParamsInfo().get("OrderURL"), form.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			// Failures in encoding or in starting the post reach the listener as onError, just as
			// HTTP errors do.
			PluginHelper.LogE(LOG_TAG, "getPayOrderId error", e);
			listener.onError();
		}
	}

	public static void onPayResult(InterfaceIAP adapter, int code, String msg) {
		Statistics.onActionResult(adapter.getClass().getSimpleName(), code, msg);
		// The native side gets the class name with dots as slashes, such as
		// com/elravik/framework/IAPOnlineZfbx, which is the form FrameworkTest expects.
		NativeInvoker.nativeOnPayResult(adapter.getClass().getName().replace('.', '/'), code, msg);
	}
}
