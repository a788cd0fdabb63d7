package com.renvoria.waimai.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.DataInfos;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.PayInfos;
import com.renvoria.waimai.widget.ProgressHUD;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Third-party payment: Alipay or WeChat pay of a payment that the server has opened (its trade_no
 * and amount). pay() opens the payment of an order (payment/order) and goes on by the chosen way;
 * payByAlipay hands an opened payment to Alipay, payByWechat asks the server for its WeChat pay
 * parameters (wxpay) and hands them to WeChat. The listener hears whether it was paid; a payment
 * that fails also shows why.
 */
public class WaiMaiPay {
	/** The app's id at WeChat, as WXEntryActivity registers it. */
	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	public interface OnPayListener {
		void onFinish(boolean success);
	}

	private final Activity activity;
	private final OnPayListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public WaiMaiPay(Activity activity, OnPayListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/** Pays order orderNo (payAmount) by payType: 1 Alipay, 2 WeChat pay. */
	public void pay(String orderNo, float payAmount, final int payType) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("order_id", orderNo);
			obj.put("code", payType == 1 ? "alipay" : "wxpay");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ProgressHUD.showLoadingMessage(activity, "请稍后...", false);
		ApiModule.apiService().requestNeedData("payment/order", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, obj.toString(), new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						if (!jhRepo.error.equals("0")) {
							finish(false, jhRepo.message);
						} else if (payType == 1) {
							payByAlipay(jhRepo.data);
						} else {
							payByWechat(jhRepo.data);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						finish(false, activity.getString(R.string.error_network));
					}
				});
	}

	/** Pays the opened payment through Alipay (its PayTask blocks, so it runs off the main thread). */
	public void payByAlipay(DataInfos info) {
		final String orderInfo = "out_trade_no=\"" + info.trade_no + "\"&subject=\""
				+ activity.getString(R.string.app_name) + "\"&total_fee=\"" + info.amount + "\"";
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						String status = result.get("resultStatus");
						if ("9000".equals(status)) {
							finish(true, "支付成功");
						} else if ("8000".equals(status)) {
							finish(false, "支付结果确认中");
						} else if ("6001".equals(status)) {
							finish(false, "支付已取消");
						} else {
							finish(false, "支付失败");
						}
					}
				});
			}
		}).start();
	}

	/** Pays the opened payment through WeChat, with the parameters the server (wxpay) gets for it. */
	public void payByWechat(DataInfos info) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("trade_no", info.trade_no);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ProgressHUD.showLoadingMessage(activity, "请稍后...", false);
		ApiModule.apiService().requestNeedData("wxpay", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, obj.toString(), new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						if (jhRepo.error.equals("0")) {
							sendWechat(jhRepo.data.payinfo);
						} else {
							finish(false, jhRepo.message);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						finish(false, activity.getString(R.string.error_network));
					}
				});
	}

	private void sendWechat(PayInfos pay) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID);
		api.registerApp(WECHAT_APP_ID);
		PayReq req = new PayReq();
		req.appId = pay.appid;
		req.partnerId = pay.partnerid;
		req.prepayId = pay.prepayid;
		req.nonceStr = pay.noncestr;
		req.timeStamp = pay.timestamp;
		req.packageValue = pay.packageValue;
		req.sign = pay.sign;
		// A request that WeChat can't take is not paid.
		if (!api.sendReq(req)) {
			finish(false, "微信支付失败");
		}
	}

	private void finish(boolean success, String message) {
		ProgressHUD.dismiss();
		Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		listener.onFinish(success);
	}
}
