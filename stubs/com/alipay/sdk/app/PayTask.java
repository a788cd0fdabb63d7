package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (the SDK and Alipay's pay service can't be had): it takes
 * the order and answers as Alipay does when the order was not paid (resultStatus 4000), so the
 * caller's failure path runs. Nothing is ever paid through it.
 */
public class PayTask {
	public PayTask(Activity activity) {
	}

	/**
	 * Pays the order (the real SDK opens Alipay and blocks until it answers; call it off the main
	 * thread). Answers resultStatus, memo and result.
	 */
	public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "4000");
		result.put("memo", "支付宝支付服务不可用，订单未支付");
		result.put("result", "");
		return result;
	}
}
