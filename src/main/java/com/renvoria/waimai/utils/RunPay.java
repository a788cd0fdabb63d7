package com.renvoria.waimai.utils;

import android.app.Activity;
import android.widget.Toast;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Third-party payment of an errand: pay() opens the errand's payment (payment/paotui) and hands it
 * to Alipay or WeChat pay as WaiMaiPay does for an order. The listener hears whether it was paid;
 * a payment that fails also shows why.
 */
public class RunPay {
	public interface OnPayListener {
		void onFinish(boolean isSuccess);
	}

	private final Activity activity;
	private final OnPayListener listener;
	private final WaiMaiPay waiMaiPay;

	public RunPay(Activity activity, OnPayListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.waiMaiPay = new WaiMaiPay(activity, new WaiMaiPay.OnPayListener() {
			@Override
			public void onFinish(boolean success) {
				RunPay.this.listener.onFinish(success);
			}
		});
	}

	/** Pays errand paotuiId (money) by type: 1 Alipay, 2 WeChat pay. */
	public void pay(String paotuiId, float money, final int type) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("paotui_id", paotuiId);
			obj.put("code", type == 1 ? "alipay" : "wxpay");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ProgressHUD.showLoadingMessage(activity, "请稍后...", false);
		ApiModule.apiService().requestNeedData("payment/paotui", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, obj.toString(), new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						if (!jhRepo.error.equals("0")) {
							fail(jhRepo.message);
						} else if (type == 1) {
							waiMaiPay.payByAlipay(jhRepo.data);
						} else {
							waiMaiPay.payByWechat(jhRepo.data);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						fail(activity.getString(R.string.error_network));
					}
				});
	}

	private void fail(String message) {
		ProgressHUD.dismiss();
		Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		listener.onFinish(false);
	}
}
