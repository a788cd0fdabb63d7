/*
 * Each time the page comes to the front, including on return from PhoneActivity or MdyPwdActivity,
 * it shows the saved account and then asks member/info for the current name and mobile. Logging
 * out clears both the in-memory token and the saved account, then closes the page.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The logged-in member's own page: who is logged in (name and mobile, from the saved account and
 * then member/info), the ways to change the mobile (PhoneActivity) and the password
 * (MdyPwdActivity), and logging out.
 */
public class UserActivity extends BaseActivity implements View.OnClickListener {
	private TextView mNickname, mMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		((TextView) findViewById(R.id.title_name)).setText("个人信息");
		mNickname = (TextView) findViewById(R.id.user_nickname);
		mMobile = (TextView) findViewById(R.id.user_mobile);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.user_change_phone).setOnClickListener(this);
		findViewById(R.id.user_change_pwd).setOnClickListener(this);
		findViewById(R.id.user_logout).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved account fills both fields at once, so the page is not blank while member/info
		// is pending. A successful answer then overwrites them.
		UserInfos user = AccountInfo.getInstance().loadAccount();
		mNickname.setText(user.nickname);
		mMobile.setText(user.mobile);
		// The request carries Global.token and Global.city_id, as the app's other calls do.
		ApiModule.apiService().requestData("member/info", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						if (jhRepo.error.equals("0")) {
							mNickname.setText(jhRepo.data.nickname);
							mMobile.setText(jhRepo.data.mobile);
						} else {
							Toast.makeText(getApplicationContext(), jhRepo.message, Toast.LENGTH_SHORT).show();
						}
					}

					// On a network failure the saved account's values stay on screen, and no
					// message is shown.
					@Override
					public void failure(RetrofitError error) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.user_change_phone:
			startActivity(new Intent(this, PhoneActivity.class));
			break;
		case R.id.user_change_pwd:
			startActivity(new Intent(this, MdyPwdActivity.class));
			break;
		case R.id.user_logout:
			// The token is cleared in memory as well as on disk, so any call made after this
			// carries no token.
			Global.token = null;
			AccountInfo.getInstance().clearAccount();
			Toast.makeText(getApplicationContext(), "退出登录成功", Toast.LENGTH_SHORT).show();
			finish();
			break;
		default:
			break;
		}
	}
}
