/*
 * Handles phone sign-in by SMS code, or binding a WeChat account to a phone number, depending on
 * the "title" extra of the launching intent. In bind mode, onCreate refreshes the WeChat token and
 * chains into a user-info call that fills the nickname and head-image fields; requestBindWechat
 * later reads these when the user submits. The code button checks the phone number, starts a
 * 60-second TimeCount and posts to magic/sendsms. The main button checks phone and code, then
 * posts either passport/login or passport/wxbind. Each successful login stores the returned user
 * through AccountInfo and sets Global.token.
 */
package com.renvoria.waimai.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.MainActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.model.WechatRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.TimeCount;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.utils.WechatModel;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView title_text;
	private ImageView title_back;
	
	/**
	 * Countdown on the code button, built with 60000 ms in total and a 1000 ms tick, which is 60
	 * ticks; sendVerifyCode starts it only after the phone number passes both checks.
	 */
	private TimeCount time;
	private Button login_button,code_button;
	
	private EditText mPhoneNumberEt, mVerifyNumberEt;
	private String mPhoneNumber;
	private String mVerification;
	private int captcha;
	ProgressDialog progressDialog;
	/**
	 * title picks the mode for the whole screen. openid, refresh_token and unionid are read from
	 * the intent only in bind mode, while headimgurl and nickname stay null until requestUserInfo
	 * succeeds.
	 */
	private String title,refresh_token,openid,unionid,headimgurl,nickname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		Intent i = getIntent();
		// The intent must carry extras with a non-null "title": getExtras() returns null when
		// there are no extras, and a missing title makes the equals call below throw.
		title = i.getExtras().getString("title");
		if(title.equals("微信绑定")){
			openid = i.getExtras().getString("openid");
			refresh_token = i.getExtras().getString("refresh_token");
			unionid = i.getExtras().getString("unionid");
			requestRefresWechat(refresh_token);
		}
		initView();
	}

	private void initView() {
		title_text = (TextView) findViewById(R.id.title_name);
		title_text.setText(title);
		title_back = (ImageView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		
		mPhoneNumberEt = (EditText) findViewById(R.id.login_phonenumber);
		mVerifyNumberEt = (EditText) findViewById(R.id.login_verifynumber);
		login_button = (Button) findViewById(R.id.login);
		login_button.setOnClickListener(this);
		code_button = (Button) findViewById(R.id.code);
		code_button.setOnClickListener(this);
		//计时器
		time = new TimeCount(60000, 1000,code_button,RegisterActivity.this);
		
		// Only the exact SMS-login title gets the login label; every other title, including the
		// WeChat-bind one, gets the bind-phone label.
		if(title.equals("短信登录")){
			login_button.setText("立即登录");
		}else{
			login_button.setText("绑定手机");
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.login:
			login();
			break;
		case R.id.code:
			sendVerifyCode();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Reads the phone field and rejects, with a toast each, an empty number or one that
	 * Utils.isMobileNumber refuses. Only a number that passes both checks starts the countdown and
	 * sends the SMS request.
	 */
	private void sendVerifyCode() {
		mPhoneNumber = mPhoneNumberEt.getText().toString().trim();

		// 生成验证码
		captcha = new Random().nextInt(89999) + 10000;
		if (mPhoneNumber.equals("")) {
			Toast.makeText(getApplicationContext(), "手机号为空!",
					Toast.LENGTH_SHORT).show();
		} else {
			if (!Utils.isMobileNumber(mPhoneNumber)) {
				Toast.makeText(getApplicationContext(), "手机号长度为11位!",
						Toast.LENGTH_SHORT).show();
			} else {
				// 开始count down.
				time.start();
				sendSMS("magic/sendsms",mPhoneNumber);
			}
		}
	}
	/**
	 * Checks in order for an empty phone, a bad phone format and an empty code, stopping at the
	 * first failure with a toast. When all three pass, the SMS-login title posts passport/login
	 * and any other title posts the WeChat bind request.
	 */
	private void login() {
		mPhoneNumber = mPhoneNumberEt.getText().toString().trim();
		mVerification = mVerifyNumberEt.getText().toString().trim();

		if (mPhoneNumber.equals("")) {
			Toast.makeText(this, "手机号为空!", Toast.LENGTH_SHORT).show();
		} else if (!Utils.isMobileNumber(mPhoneNumber)) {
			Toast.makeText(this, "手机号长度为11位!", Toast.LENGTH_SHORT).show();
		} else if (mVerification.equals("")) {
			Toast.makeText(this, "验证码为空!", Toast.LENGTH_SHORT).show();
		} else {
			if(title.equals("短信登录")){
				requestlogin("passport/login",mPhoneNumber,mVerification);
			}else{
				login_button.setText("绑定手机");
				requestBindWechat(openid);
			}
		}
	}
	
	/**
	 * Builds the bind payload from the phone and code just validated, plus the WeChat fields.
	 * Android's JSONObject.put removes a key whose value is null, so wx_nickname and wx_headimgurl
	 * are absent from the payload if the user-info call has not succeeded yet.
	 */
	private void requestBindWechat(String openid) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", mPhoneNumber);
			obj.put("sms_code", mVerification);
			obj.put("wx_openid", openid);
			obj.put("wx_unionid", unionid);
			obj.put("wx_nickname", nickname);
			obj.put("wx_headimgurl", headimgurl);
			ProgressHUD.showLoadingMessage(RegisterActivity.this,"正在登录...",false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String data = obj.toString();
		Log.e("+++wx_unionid++++", unionid);
		ApiModule.apiService().requestNeedData("passport/wxbind",
				Global.CUSTOM, Global.ANDROID, "1.0", Global.token,
				Global.city_id, data, new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo, Response response) {
						if (jhRepo.error.equals("0")) {
							// The login and SMS calls merge the new response into the existing
							// store, but bind sets the cookie string only when no store exists
							// yet.
							if (WaiMaiApplication.cookieStore == null) {
								WaiMaiApplication.cookieStore = Utils.getCookieString(response);
							 }
							ProgressHUD.dismiss();
							UserInfos user =new UserInfos();
							user.nickname = jhRepo.data.nickname;
							user.face = jhRepo.data.face;
							user.mobile = jhRepo.data.mobile;
							user.token = jhRepo.data.token;
							// Later requests pick up the new token from Global.token, and the same
							// user data, token included, is passed to AccountInfo.saveAccount.
							Global.token = jhRepo.data.token;
							AccountInfo.getInstance().saveAccount(user);
							Toast.makeText(getApplicationContext(),"登录成功", Toast.LENGTH_SHORT).show();
							Intent i = new Intent();
							// A successful bind opens MainActivity without finishing this screen,
							// whereas the SMS login below closes the login screens.
							i.setClass(RegisterActivity.this,MainActivity.class);
							startActivity(i);
						} else {
							ProgressHUD.showErrorMessage(RegisterActivity.this,jhRepo.message);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(RegisterActivity.this,getString(R.string.error_network));
					}
				});
	}
	/**
	 * Posts only the mobile number. Every success callback replaces the cookie store with
	 * Utils.getCookieString of this response and the current store, before the server error code
	 * is checked.
	 */
	private void sendSMS(String api,String mPhoneNumber) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", mPhoneNumber);
			ProgressHUD.showLoadingMessage(RegisterActivity.this,"正在发送验证码...",false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String data = obj.toString();

		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token, Global.city_id, data,
				new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						WaiMaiApplication.cookieStore = Utils
								.getCookieString(response,
										WaiMaiApplication.cookieStore);
						if (jhRepo.error.equals("0")) {
							Toast.makeText(getApplicationContext(),"获取验证码成功", Toast.LENGTH_SHORT).show();
						} else {
							ProgressHUD.showErrorMessage(RegisterActivity.this,jhRepo.message);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(RegisterActivity.this,getString(R.string.error_network));
					}
				});
	}
	/**
	 * Posts phone and code, and updates the cookie store only when error is "0". On success it
	 * finishes both LoginActivity.instance and this screen, so LoginActivity.instance must be set
	 * when this screen is in use.
	 */
	private void requestlogin(String api,String mPhoneNumber,String mVerification) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", mPhoneNumber);
			obj.put("sms_code", mVerification);
			ProgressHUD.showLoadingMessage(RegisterActivity.this,"正在登录...",false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String data = obj.toString();
		ApiModule.apiService().requestNeedData(api,
				Global.CUSTOM, Global.ANDROID, "1.0", Global.token,
				Global.city_id, data, new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo, Response response) {
						if (jhRepo.error.equals("0")) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response,WaiMaiApplication.cookieStore);
							ProgressHUD.dismiss();
							UserInfos user =new UserInfos();
							user.nickname = jhRepo.data.nickname;
							user.face = jhRepo.data.face;
							user.mobile = jhRepo.data.mobile;
							user.token = jhRepo.data.token;
							Global.token = jhRepo.data.token;
							AccountInfo.getInstance().saveAccount(user);
							Toast.makeText(getApplicationContext(),"登录成功", Toast.LENGTH_SHORT).show();
							LoginActivity.instance.finish();
							finish();
						} else {
							ProgressHUD.showErrorMessage(RegisterActivity.this,jhRepo.message);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(RegisterActivity.this,getString(R.string.error_network));
					}
				});
	}
	
	/**
	 * Asks WeChat for a new token with the refresh_token grant, then passes the returned
	 * access_token to requestUserInfo. A failure does nothing, and in that case the WeChat name
	 * and image fields are never filled.
	 */
	private void requestRefresWechat(String refresh_token) {
		WechatModel.apiService().requestRefresWechat(
				"YOUR_WECHAT_APP_ID","refresh_token",refresh_token,new Callback<WechatRepo>() {				
					@Override
					public void success(WechatRepo wechatRepo, Response response) {
						String access_token = wechatRepo.access_token;
						requestUserInfo(access_token);
					}
					@Override
					public void failure(RetrofitError error) {
	
					}
				});
	}
	
	/**
	 * Looks up the WeChat profile for the openid read in onCreate and keeps the head image URL and
	 * nickname in fields for the later bind request.
	 */
	private void requestUserInfo(String access_token) {
		WechatModel.apiService().requestUserInfo(access_token,openid,new Callback<WechatRepo>() {				
			@Override
			public void success(WechatRepo wechatRepo, Response response) {
				headimgurl = wechatRepo.headimgurl;
				nickname = wechatRepo.nickname;
			}
			@Override
			public void failure(RetrofitError error) {
			}
		});
	}
}
