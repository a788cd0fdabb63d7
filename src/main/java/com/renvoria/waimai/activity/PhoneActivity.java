/*
 * Rebinds the signed-in account to a new mobile number in two steps. A tap on the code button
 * validates the typed number, starts a countdown on that button and posts the number to the SMS
 * endpoint. A tap on the confirm button validates the number and the typed code and posts both to
 * the update endpoint. Both requests go through the shared API service with the global token and
 * city id, each behind a loading HUD. After a successful update the stored account's mobile is
 * replaced and the screen closes.
 */
package com.renvoria.waimai.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.TimeCount;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PhoneActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView title_text;
	private ImageView title_back;
	private EditText mPhoneNumberEt, mVerifyNumberEt;
	private String mPhoneNumber, mVerification;// 手机,验证码
	private Button login_button, code_button;
	/**
	 * Countdown bound to the code button; it is started only from sendVerifyCode, after the number
	 * passes validation.
	 */
	private TimeCount time;// 计时器

	ProgressDialog progressDialog;
	/**
	 * nextInt(89999) yields 0 to 89998, so this falls in 10000 to 99998 and is always five digits;
	 * it is regenerated on every code-button tap, even when validation then fails.
	 */
	private int captcha;// 客户端生成的随机验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
		init();
	}

	private void init() {

		title_text = (TextView) findViewById(R.id.title_name);
		title_text.setText("换绑手机");

		title_back = (ImageView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);

		mPhoneNumberEt = (EditText) findViewById(R.id.login_phonenumber);
		mVerifyNumberEt = (EditText) findViewById(R.id.login_verifynumber);

		login_button = (Button) findViewById(R.id.login);
		login_button.setOnClickListener(this);

		code_button = (Button) findViewById(R.id.code);
		code_button.setOnClickListener(this);

		time = new TimeCount(10000, 1000, code_button, this);// 构造CountDownTimer对象
		// 10000表示倒计时10秒
		// 1000表示以秒为单位倒计时

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.login:// 登陆

			login();

			break;

		case R.id.code:// 获取验证码

			sendVerifyCode();

			break;


		}
	}

	/**
	 * Reads the number fresh from the field on each tap, so an edit after an earlier request is
	 * picked up. The empty check runs before the format check so an empty field gets its own
	 * message.
	 */
	private void sendVerifyCode() {
		mPhoneNumber = mPhoneNumberEt.getText().toString().trim();

		Random rand = new Random();
		captcha = rand.nextInt(89999) + 10000;

		if (mPhoneNumber.equals("")) {
			Toast.makeText(getApplicationContext(), "手机号为空!",
					Toast.LENGTH_SHORT).show();
		} else if (Utils.isMobileNumber(mPhoneNumber) == false) {
			Toast.makeText(getApplicationContext(), "手机号长度为11位!",
					Toast.LENGTH_SHORT).show();

		} else {

			// The countdown starts before the request is posted, so it runs even if the SMS
			// request later fails.
			time.start();// 开始计时
			sendSMS("magic/sendsms", mPhoneNumber);// 获取验证码

		}
	}

	// 登陆事件的函数
	private void login() {
		mPhoneNumber = mPhoneNumberEt.getText().toString().trim();
		mVerification = mVerifyNumberEt.getText().toString().trim();
		if (mPhoneNumber.equals("")) {
			Toast.makeText(this, "手机号为空!", Toast.LENGTH_SHORT).show();
		} else if (Utils.isMobileNumber(mPhoneNumber) == false) {
			Toast.makeText(this, "手机号长度为11位!", Toast.LENGTH_SHORT).show();

		} else if (mVerification.equals("")) {
			Toast.makeText(this, "验证码为空!", Toast.LENGTH_SHORT).show();

		} else {

			// Only reached when the number passes Utils.isMobileNumber and the code field is
			// non-empty; the code is not checked locally beyond that.
			requestlogin("member/updatemobile", mPhoneNumber, mVerification);

		}

	}

	/**
	 * The parameter shadows the field of the same name; the body is a one-key JSON string sent as
	 * the request data.
	 */
	private void sendSMS(String api, String mPhoneNumber) {

		final JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", mPhoneNumber);
			
			ProgressHUD.showLoadingMessage(this, "正在发送验证码...", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();

		ApiModule.apiService().requestNeedData(
				api,
				Global.CUSTOM,
				Global.ANDROID,
				"1.0",
				Global.token,
				Global.city_id,data,
				new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						
						ProgressHUD.dismiss();
						// The cookie string is taken from the first successful response only and
						// is never overwritten here; this happens even when the server reports an
						// error.
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils
									.getCookieString(response);
						}
						
						// Any error value other than the string "0" counts as failure.
						if (jhRepo.error.equals("0")) {

							Toast.makeText(getApplicationContext(),
									"获取验证码成功", Toast.LENGTH_SHORT)
									.show();
						} else {

							ProgressHUD.showErrorMessage(PhoneActivity.this,
									"获取验证码失败");
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(PhoneActivity.this,getString(R.string.error_network));
					}
				});

	}

	private void requestlogin(String api, String mPhoneNumber, String mVerification) {

		final JSONObject obj = new JSONObject();
		try {
			obj.put("new_mobile", mPhoneNumber);
			obj.put("sms_code", mVerification);
			ProgressHUD.showLoadingMessage(this, "正在换绑...", false);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		Toast.makeText(getApplicationContext(), data,
				Toast.LENGTH_SHORT).show();
		// Final copy so the anonymous callback can still read the number after requestlogin has
		// returned.
		final String Userphone = mPhoneNumber;
		
		ApiModule.apiService().requestNeedData(
				api,
				Global.CUSTOM,
				Global.ANDROID,
				"1.0",
				Global.token,
				Global.city_id,data,
				new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						
						ProgressHUD.dismiss();					
						if (jhRepo.error.equals("0")) {				
							// Unlike sendSMS, here the cookie is captured only when the update
							// succeeded.
							if (WaiMaiApplication.cookieStore == null) {
								WaiMaiApplication.cookieStore = Utils.getCookieString(response);
							}
							Toast.makeText(getApplicationContext(),"换绑成功", Toast.LENGTH_SHORT).show();
							// Loads the persisted account, changes only its mobile field and saves
							// it back before closing.
							UserInfos userInfos = AccountInfo.getInstance().loadAccount();
							userInfos.mobile = Userphone;
							AccountInfo.getInstance().saveAccount(userInfos);
							PhoneActivity.this.finish();
						} else {
							// The server's message is appended to the failure text; the HUD was
							// already dismissed above.
							Toast.makeText(getApplicationContext(),"换绑失败"+jhRepo.message, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(PhoneActivity.this,getString(R.string.error_network));
					}
				});

	}
}
