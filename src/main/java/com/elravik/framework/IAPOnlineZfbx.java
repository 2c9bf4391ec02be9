/*
 * Runs an Alipay payment as an in-app-purchase plugin and reports each outcome through
 * IAPWrapper.onPayResult with a numeric code. Construction reads the Alipay parameters and then,
 * on the main thread, marks the plugin initialized, picks the sandbox or online environment from
 * the debug flag and reports code 5. payForProduct checks readiness and network on the main
 * thread, then getPayOrderId asks the server for an order. A successful reply stores the order ids
 * and hands the prepared order string to payInSDK and payWithAlipay, which run the blocking Alipay
 * call on a new thread. Codes used: 0 success or pending confirmation, 1 failure, 2 cancel, 3
 * network error, 4 missing order data, 5 init done.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.elravik.Util.SdkHttpListener;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineZfbx implements InterfaceIAP {

	// ===========================================================
	// Constants
	// ===========================================================
	private static final String LOG_TAG = "IAPOnlineZfbx";
	private static final String PLUGIN_VERSION = "2.0.0_15.5.5";
	private static final String CMCC_ID = "84";
	private static final String PLUGIN_ID = "878";
	private static final String SDK_VERSION = "15.5.5";
	private static final int PAYRESULT_EXIT = 30001;
	// ===========================================================
	// Fields
	// ===========================================================
	
	private String notifyUrl = "NOTIFY_URL_VALUE";
	/**
	 * Set from "ProtocolParternName"; getPluginId returns CMCC_ID only when this is exactly
	 * "CMCC".
	 */
	private String ParternName = "";
	
	private Context mContext = null;
	private InterfaceIAP mAdapter = null;
	private boolean mDebug = false;
	/**
	 * Becomes true only inside the posted init task, so payForProduct calls that run before that
	 * task report "init fail".
	 */
	private boolean isInited = false;
	/**
	 * Filled from the server's order reply and returned by getOrderId; it stays null until a reply
	 * with status "ok" arrives.
	 */
	private String mOrderId = null;
	private String mChannelProductId = null;
	public static String RSA_PRIVATE = "";
	public static String RSA2_PRIVATE = "";
	public static String appId = "";
	String signatureRule = "";

	// ===========================================================
	// Constructors
	// ===========================================================
	
	public IAPOnlineZfbx(Context context) {
		mContext = context;
		// mAdapter is the instance passed to IAPWrapper with every result, and its class selects
		// the notify URL.
		mAdapter = this;
		mDebug = PluginHelper.getDebugModeStatus();
		configDeveloperInfo(PluginHelper.getParamsInfo());
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");
		ParternName = cpInfo.get("ProtocolParternName");
		RSA_PRIVATE = cpInfo.get("AlipayRsaPrivate");
		appId = cpInfo.get("AlipayAppid");
		// 新支付宝规则
		signatureRule = cpInfo.get("NewAlipaySignatureRule");

		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				isInited = true;
				// Debug mode picks the Alipay sandbox; otherwise the live environment is used.
				EnvUtils.setEnv(mDebug ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
				payResult(5, "init success");
			}
		});
	}
	
	@Override
	public void payForProduct(final Hashtable<String, String> info) {
		LogD("payForProduct(" + info.toString() + ")invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Checks run in this order: not initialized gives code 1, then no network gives
				// code 3, and only then is an order requested.
				if (!isInited) {
					payResult(1,"init fail");
					return;
				}
				
				if (!PluginHelper.networkReachable(mContext)) {
					payResult(3,"Network not available!");
					return;
				}
				
				getPayOrderId(info);
			}
		});
	}

	@Override
	public String getOrderId() {
		LogD("getPluginVersion() invoked!");
		return mOrderId;
	}
	
	public boolean isFunctionSupported(String functionName) {
		LogD("isFunctionSupported(" + functionName + ") invoked!");
		Method[] methods = IAPOnlineZfbx.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(functionName) == true) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setDebugMode(boolean debug) {
		LogD("setDebugMode(" + debug + ") invoked! it is not used.");
	}

	@Override
	public String getPluginId() {
		LogD("getPluginVersion() invoked!");
		// Lets one class serve two partner setups, each with its own plugin id.
		return "CMCC".equals(ParternName) ? CMCC_ID : PLUGIN_ID;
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

	private void getPayOrderId(Hashtable<String, String> productInfo) {
		
		String userID = productInfo.get("Role_Id");
		// Role_Id is the user id passed along; a null result from IAPWrapper ends the flow with
		// code 4.
		final Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(productInfo, userID);
		
		if(orderInfo == null) {
			payResult(4,"something is null");
		}
		else
		{
			orderInfo.put("signatureRule", signatureRule);
			orderInfo.put("plugin_id", getPluginId());
			// The notify URL placeholder is resolved for this plugin's class before it is sent.
			orderInfo.put("notify_url",IAPWrapper.replaceNotifyURL(mAdapter.getClass(), notifyUrl));
			// Falls back to Product_Name when Product_Desc is absent, so either key is enough.
			String product_desc = productInfo.get("Product_Desc") == null ? productInfo.get("Product_Name") : productInfo.get("Product_Desc");
			orderInfo.put("product_desc", product_desc);
			LogD("orderInfo:" + orderInfo.toString());

			IAPWrapper.getPayOrderId(mContext, orderInfo, new SdkHttpListener() {
				@Override
				public void onResponse(String response) {
					LogD(response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						String status = jsonObject.getString("status");
						if (status != null && status.equals("ok")) {
							JSONObject arrayJsonObj = jsonObject.getJSONObject("data");
							// The ids are stored before the prepay status is checked, so
							// getOrderId still returns an id when the prepay step fails.
							mOrderId = arrayJsonObj.getString("order_id");
							mChannelProductId = arrayJsonObj.getString("channel_product_id");
							JSONObject expandJson = arrayJsonObj.getJSONObject("order_expand");
							// A missing key at any level throws JSONException, which the catch
							// below turns into code 1.
							if ("ok".equals(expandJson.get("status"))) {
								payInSDK(expandJson.getString("result"));
							} else {
								payResult(1, "prepay fail");
							}
						} else {
							payResult(1, response);
						}
					} catch (JSONException e) {
						LogE("getPayOrderId response error", e);
						payResult(1, "getPayOrderId onResponse error");
					}
				}

				@Override
				public void onError() {
					payResult(3,"onError");
				}
			});
		}
   }
	
	
	/**
	 * The try only covers posting the task; errors inside the Alipay flow are handled in
	 * payWithAlipay.
	 */
	private void payInSDK(final String order) {
		try {
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					LogD("###order:" + order);
					payWithAlipay(order);
				}
			});
		} catch (Exception e) {
			LogE("payInSDK error", e);
			payResult(1,"payInSDK error");
		}
	}
	
	private void payWithAlipay(final String orderInfo) {
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// mContext must be an Activity, or the cast throws ClassCastException.
				PayTask alipay = new PayTask((Activity) mContext);
				// payV2 blocks until the Alipay flow finishes, which is why it runs on the thread
				// started below rather than on the main thread.
				Map<String, String> resultMap = alipay.payV2(orderInfo, true);
				LogD(resultMap.toString());

				PayResult payResult = new PayResult(resultMap);
				/**
				 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
				 */
				String resultInfo = payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
					LogD("支付宝支付成功");
					LogD("resultInfo:" + resultInfo);
					payResult(0,"pay success");
				} else {
					// 6001 maps to cancel (code 2), 8000 to code 0 with "need confirm", and any
					// other status to failure (code 1).
					if(TextUtils.equals(resultStatus, "6001")){
						LogD("支付宝支付取消");
						payResult(2,"pay cancel");
					}else if(TextUtils.equals(resultStatus, "8000")){
						LogD("支付宝支付结果确认中");
						payResult(0,"need confirm");
					}else{
						LogD("支付宝支付失败");
						payResult(1,"pay fail");
					}
				}
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	// ===========================================================
	// functions for interface
	// ===========================================================
	
	public void payResult(int ret, String msg) {
		LogD("payResult( " + ret + ", " + msg + ") invoked!");
		// All outcomes, including init success, go through this single call, tagged with the
		// adapter instance.
		IAPWrapper.onPayResult(mAdapter, ret, msg);
	}

    protected void LogE(String msg, Exception e) {
		if (e == null) {
			PluginHelper.LogE(LOG_TAG, msg);
		}
		else {
			PluginHelper.LogE(LOG_TAG, msg, e);
		}
	}
    
    protected void LogD(String msg) {
    	try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}
}
