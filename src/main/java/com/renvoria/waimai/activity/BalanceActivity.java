/*
 * Shows the member's money as member/info returns it and opens the recharge screen. The request is
 * made from onResume, which also follows onCreate, so both the first display and every return from
 * recharging read the server's current value. Errors appear as a HUD message over whatever balance
 * was shown last.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The member's balance (the money of member/info, fetched again each time the screen shows) and
 * the way to RechargeActivity.
 */
public class BalanceActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mBackIv;
	private TextView mTitleTv;
	private TextView mMoneyTv;
	private Button mRechargeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance);
		mBackIv = (ImageView) findViewById(R.id.title_back);
		mTitleTv = (TextView) findViewById(R.id.title_name);
		mMoneyTv = (TextView) findViewById(R.id.balance_money);
		mRechargeBtn = (Button) findViewById(R.id.balance_recharge);
		mTitleTv.setText("我的余额");
		mBackIv.setOnClickListener(this);
		mRechargeBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestBalance();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.balance_recharge:
			startActivity(new Intent(this, RechargeActivity.class));
			break;
		default:
			break;
		}
	}

	private void requestBalance() {
		ApiModule.apiService().requestData("member/info", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						// Stores the cookie string only while none is held, so the first
						// successful answer at any screen doing this check sets it.
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						if (jhRepo.error.equals("0")) {
							// The server's text is shown as it comes, with no formatting or
							// currency sign added.
							mMoneyTv.setText(jhRepo.data.money);
						} else {
							// No loading HUD is shown before this request, so a refusal appears as
							// a message above the last balance, or above the empty field on first
							// display.
							ProgressHUD.showErrorMessage(BalanceActivity.this, jhRepo.message);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(BalanceActivity.this, getString(R.string.error_network));
					}
				});
	}
}
