/*
 * Stand-in for Alipay's payment task (billing is not rebuilt). It answers unpaid: the user
 * cancelled (resultStatus 6001), unless a test's own call sets another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static String sResultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** For tests only: the status that the next payments answer with. */
	public static void setResultStatus(String resultStatus) {
		sResultStatus = resultStatus;
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", sResultStatus);
		result.put("result", "9000".equals(sResultStatus) ? orderInfo : "");
		result.put("memo", "");
		return result;
	}
}
