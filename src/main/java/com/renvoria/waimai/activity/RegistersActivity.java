/*
 * Registers a new account from a phone number, a password, an SMS code and a pmid field. The code
 * button checks the phone number, starts a 60-second TimeCount and posts to magic/sendsms, keeping
 * the code that the server returns. The register button checks the fields and posts
 * passport/signup. A successful signup stores the returned user through AccountInfo, sets
 * Global.token, and closes both the login screen and this one. A checkbox switches the password
 * between shown and hidden, and the agreement link opens in an outside viewer.
 */
package com.renvoria.waimai.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class RegistersActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView title_text, title_tar,xieyi;
	private ImageView title_back;
	private Button button,code_button;
	
	
	private EditText mNumberEt, mPasswordEt, mCodeET, mPmidET;
	/**
	 * The first four hold the input fields as read on each button press; code instead holds
	 * data.code from the last successful SMS response.
	 */
	private String mNumber, mPassword, mCode, mPmid, code;
	private TimeCount time;
	
	/**
	 * Controls password visibility: checked shows the password as plain text, unchecked masks it.
	 */
	private CheckBox checkBox;
	private int captcha;
	
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registers);
		initView();
	}

	private void initView() {
		title_text = (TextView) findViewById(R.id.title_name);
		title_text.setText("注册");
		title_back = (ImageView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
		code_button = (Button) findViewById(R.id.code);
		code_button.setOnClickListener(this);
		//计时器
		time = new TimeCount(60000, 1000,code_button,RegistersActivity.this);
		
		mNumberEt = (EditText) findViewById(R.id.user_name);
		mPasswordEt = (EditText) findViewById(R.id.user_pwd);
		mCodeET = (EditText) findViewById(R.id.user_code);
		mPmidET = (EditText) findViewById(R.id.user_pmid);
		
		xieyi = (TextView) findViewById(R.id.xieyi);
		xieyi.setOnClickListener(this);
		
		
		checkBox = (CheckBox) findViewById(R.id.recharge_check);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The box is drawn by its background image, so each state also swaps in the
					// checked or unchecked drawable to match the text mode.
					mPasswordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					checkBox.setBackgroundResource(R.mipmap.register_checked);
				} else {
					mPasswordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
					checkBox.setBackgroundResource(R.mipmap.register_unchecked);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			Register();
			break;
		case R.id.title_back:
			finish();
			break;
		case R.id.code:
			sendVerifyCode();
			break;
		case R.id.xieyi:
			// Opens the agreement page with ACTION_VIEW, which lets the system pick the app that
			// shows it.
			Uri uri = Uri.parse("http://www.shop.example/api.phphelp/agreement.html");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Checks in order for an empty phone, a bad phone format, an empty password and an empty code,
	 * stopping at the first failure with a toast. The pmid field is not checked and is sent even
	 * when empty.
	 */
	private void Register() {
		mNumber = mNumberEt.getText().toString().trim();
		mPassword = mPasswordEt.getText().toString().trim();
		mCode = mCodeET.getText().toString().trim();
		mPmid = mPmidET.getText().toString().trim();

		if (mNumber.equals("")) {
			Toast.makeText(getApplicationContext(), "手机号为空!",
					Toast.LENGTH_SHORT).show();
		} else {
			if (!Utils.isMobileNumber(mNumber)) {
				Toast.makeText(getApplicationContext(), "手机号长度为11位!",
						Toast.LENGTH_SHORT).show();
		 	} else {
				if (mPassword.equals("")) {
					Toast.makeText(getApplicationContext(), "密码为空",Toast.LENGTH_SHORT).show();
				} else {
					if (mCode.equals("")) {
						Toast.makeText(getApplicationContext(), "验证码为空",Toast.LENGTH_SHORT).show();
					} else {
						request("passport/signup", mNumber, mPassword, mCode, mPmid);
					}
				}
			}
		}
	}
	
	/**
	 * Posts the four fields as JSON to the given path. The cookie store is updated and the loading
	 * HUD dismissed before the error code is checked, so the store also changes when the server
	 * reports a failure.
	 */
	private void request(String api,String mNumber,String mPassword,String mCode,String mPmid) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", mNumber);
			obj.put("passwd", mPassword);
			obj.put("sms_code", mCode);
			obj.put("pmid", mPmid);
			ProgressHUD.showLoadingMessage(RegistersActivity.this,"正在注册...",false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String data = obj.toString();
		ApiModule.apiService().requestNeedData(
				api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token,
				Global.city_id, data, new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo, Response response) {
						WaiMaiApplication.cookieStore = Utils.getCookieString(
								response, WaiMaiApplication.cookieStore);
						ProgressHUD.dismiss();
						if (jhRepo.error.equals("0")) {
							Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
							UserInfos user =new UserInfos();
							user.nickname = jhRepo.data.nickname;
							user.face = jhRepo.data.face;
							user.mobile = jhRepo.data.mobile;
							user.token = jhRepo.data.token;
							Global.token = jhRepo.data.token;
							AccountInfo.getInstance().saveAccount(user);
							// Both the login screen and this one close here, so this path needs
							// LoginActivity.instance to be set.
							LoginActivity.instance.finish();
							finish();
						} else {
							// A server failure shows a fixed failure HUD plus a toast of the
							// server message. The empty-string concatenation turns a null message
							// into the text "null".
							ProgressHUD.showErrorMessage(RegistersActivity.this,"注册失败");
							Toast.makeText(getApplicationContext(), "" + jhRepo.message, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						System.out.println(error + "-----------------------");
						ProgressHUD.showErrorMessage(RegistersActivity.this,getString(R.string.error_network));
					}
				});
	}
	
	/**
	 * Runs the same phone checks as registration, for the phone only. A number that passes both
	 * starts the 60-second countdown before the SMS request is sent.
	 */
	private void sendVerifyCode() {
		mNumber = mNumberEt.getText().toString().trim();

		// 生成验证码
		captcha = new Random().nextInt(89999) + 10000;
		if (mNumber.equals("")) {
			Toast.makeText(getApplicationContext(), "手机号为空!",
					Toast.LENGTH_SHORT).show();
		} else {
			if (!Utils.isMobileNumber(mNumber)) {
				Toast.makeText(getApplicationContext(), "手机号长度为11位!",
						Toast.LENGTH_SHORT).show();
			} else {
				// 开始count down.
				time.start();
				sendSMS("magic/sendsms",mNumber);
			}
		}
	}
	
	/**
	 * Posts the mobile number. On success the cookie store is merged with this response, and when
	 * error is "0" the code from the response data is kept in the code field.
	 */
	private void sendSMS(String api,String mPhoneNumber) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", mPhoneNumber);
			ProgressHUD.showLoadingMessage(RegistersActivity.this,"正在发送验证码...",false);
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
							code = jhRepo.data.code;
							Toast.makeText(getApplicationContext(),"获取验证码成功", Toast.LENGTH_SHORT).show();
						} else {
							ProgressHUD.showErrorMessage(RegistersActivity.this,"获取验证码失败");
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(RegistersActivity.this,getString(R.string.error_network));
					}
				});
	}
}
