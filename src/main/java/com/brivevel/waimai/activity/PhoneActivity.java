/*
 * Rebinds the logged-in account to a new mobile number in two server steps. A tap on the code
 * button checks the typed number, starts a countdown and posts the number to "magic/sendsms". A
 * tap on the submit button checks the number and the SMS code, then posts both to
 * "member/updatemobile". Both requests use the shared ApiModule service with the global token and
 * city id, and each JSON body is sent as a string. The locally stored account's mobile is
 * replaced, and the screen closed, only when the server answers the second step with error "0".
 */
package com.brivevel.waimai.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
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

public class PhoneActivity extends BaseActivity implements View.OnClickListener{
	private TextView title_text;
	private Button code_button;
	private Button login_button;
	private EditText mPhoneNumberEt;
	private EditText mVerifyNumberEt;
	private ImageView title_back;
	private String mPhoneNumber;
	private String mVerification;
	private int captcha;
	private TimeCount time;
	ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
		init();
	}
	/**
	 * 初始化控件
	 */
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
		// The countdown runs 10000 ms in 1000 ms ticks and is given the code button, so every send
		// request restarts this one instance.
		time = new TimeCount(10000, 1000, code_button, this);
	}
	/**
	 * 控件点击事件的监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.title_back:
			this.finish();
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
	 * 发送验证码
	 */
	private void sendVerifyCode() {
		// The field is read again on every tap, so the number sent is whatever the field holds
		// now, with outer spaces trimmed.
		mPhoneNumber = mPhoneNumberEt.getText().toString().trim();
		Random random = new Random();// 定义随机类
		captcha = random.nextInt(89999) + 10000;// 返回[10000,99999)集合的整数
		// Empty input is checked before the format check, so an empty field gets its own message
		// rather than the length message.
		if (mPhoneNumber.equals("")) {
			Toast.makeText(getApplicationContext(), "手机号为空!", Toast.LENGTH_SHORT)
					.show();
		} else if (!Utils.isMobileNumber(mPhoneNumber)) {
			Toast.makeText(getApplicationContext(), "手机号长度为11位!", Toast.LENGTH_SHORT)
					.show();
		}
		else{
			// The countdown starts before the request is sent, so it runs even when the request
			// later fails.
			time.start();
			sendSMS("magic/sendsms", mPhoneNumber);
		}
	}
	/**
	 * 验证用户是否输入手机号和验证码
	 */
	private void login() {
		mPhoneNumber = mPhoneNumberEt.getText().toString().trim();
		mVerification = mVerifyNumberEt.getText().toString().trim();
		if (mPhoneNumber.equals("")) {
			Toast.makeText(this, "手机号为空!", Toast.LENGTH_SHORT).show();
		}
		else if (!Utils.isMobileNumber(mPhoneNumber)) {
			Toast.makeText(this, "手机号长度为11位!", Toast.LENGTH_SHORT).show();
		} 
		else if (mVerification.equals("")) {
			Toast.makeText(this, "验证码为空!", Toast.LENGTH_SHORT).show();
		}
		else{
			// This is reached only when the number passes Utils.isMobileNumber and the code field
			// is not empty; the code itself is checked by the server, not here.
			requestlogin("member/updatemobile", mPhoneNumber, mVerification);
		}
	}
	
	/**
	 * 向用户手机号发送验证码
	 */
	private void sendSMS(String api,String mPhoneNumber) {
		JSONObject obj = new JSONObject();
		try {
			// The body is {"mobile": number}, and its string form is passed as the data argument
			// of requestNeedData.
			obj.put("mobile", mPhoneNumber);
			ProgressHUD.showLoadingMessage(this, "正在发送验证码...", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, data, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						// The cookie string is taken from the first response seen app-wide and
						// kept after that, whatever error value this reply carries.
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils
									.getCookieString(response);
						}
						// The server marks success with error "0"; any other value shows the
						// failure HUD instead of the toast.
						if (jhRepo.error.equals("0")) {
							Toast.makeText(getApplicationContext(),
									"获取验证码成功", Toast.LENGTH_SHORT).show();
						}
						else {
							ProgressHUD
									.showErrorMessage(PhoneActivity.this, "获取验证码失败");
						}
					}
					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(PhoneActivity.this,
								getString(R.string.error_network));
					}
				});
	}
	
	/**
	 * 发送手机号和验证码
	 */
	private void requestlogin(String api,String mPhoneNumber,String mVerification) {
		JSONObject obj = new JSONObject();
		try {
			// The server expects the new number under "new_mobile" and the SMS code under
			// "sms_code".
			obj.put("new_mobile", mPhoneNumber);
			obj.put("sms_code", mVerification);
			ProgressHUD.showLoadingMessage(this, "正在换绑...", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = obj.toString();
		Toast.makeText(getApplicationContext(), ""+data, Toast.LENGTH_SHORT).show();
		// A final copy lets the callback write the number into the saved account after the reply
		// arrives.
		final String Userphone=mPhoneNumber;
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID,
				"1.0", Global.token, Global.city_id, data,
				new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						if (jhRepo.error.equals("0")) {
							// Unlike sendSMS, this path stores the cookie only on a successful
							// reply.
							if (WaiMaiApplication.cookieStore == null) {
								WaiMaiApplication.cookieStore = Utils
										.getCookieString(response);
							}
							Toast.makeText(getApplicationContext(), "换绑成功",
								Toast.LENGTH_SHORT).show();
							// The stored account is loaded, its mobile is replaced and it is saved
							// back, so other screens that read AccountInfo see the new number;
							// then the activity closes.
							UserInfos u = AccountInfo.getInstance().loadAccount();
							u.mobile = Userphone;
							AccountInfo.getInstance().saveAccount(u);
							finish();

						} else {
							// The server's message is appended to the failure text, so the user
							// sees "换绑失败" followed by the reply's explanation.
							Toast.makeText(getApplicationContext(), "换绑失败"+jhRepo.message,
									Toast.LENGTH_SHORT).show();
							
						}
					}
					@Override
					public void failure(RetrofitError error) {
						// On a network or conversion failure the screen stays open, so the user
						// can retry with the same input.
						ProgressHUD.showErrorMessage(PhoneActivity.this,
								getString(R.string.error_network));
					}
				});
	}
}
