/*
 * Resets the account password over SMS: the user requests a code for a phone number, then submits
 * that number, the code and a new password typed twice to "passport/forgot". Both requests post a
 * JSON body through ApiModule. On success they fold the response cookies into
 * WaiMaiApplication.cookieStore. Input is checked locally before any request is sent, and the
 * screen closes only when the reset reports error "0".
 */
package com.renvoria.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.JHRepo;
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

public class MdyPwdActivity extends BaseActivity implements View.OnClickListener{

	
	private Button confirmBtn;
	private EditText newpwdEdt;
	private EditText codeEdt,confirmpwdEdt,numberEdt;
	private ImageView title_back;
	private TextView title_text;
	private Button codeBtn;
	private int captcha;
	/**
	 * Countdown bound to codeBtn, built with 60000 ms and 1000 ms; it is started only after the
	 * phone number passes both checks.
	 */
	private TimeCount time;

	/**
	 * code first holds the value returned by the SMS request, but change() overwrites it with the
	 * typed text, which is what gets submitted.
	 */
	private String phone,code,confirmpwd,newpwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mdypwd);
		initView();
		
	}
	
	private void initView() {
		title_text=(TextView) findViewById(R.id.title_name);
		title_text.setText("登录");
		title_back=(ImageView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		codeBtn=(Button) findViewById(R.id.codeBtn);
		codeBtn.setOnClickListener(this);
		confirmBtn=(Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(this);
		numberEdt=(EditText) findViewById(R.id.phonenumber);
		codeEdt=(EditText) findViewById(R.id.codeEdt);
		confirmpwdEdt=(EditText) findViewById(R.id.newpwd);
		// newpwd is read from the view with id oldpwd and must equal confirmpwd, which is read
		// from the view with id newpwd.
		newpwdEdt=(EditText) findViewById(R.id.oldpwd);
		time = new TimeCount(60000L, 1000L,codeBtn,this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.codeBtn:
			sendVerifyCode();
			break;
		case R.id.confirmBtn:
			change();
			break;
		default:
			break;
		}
	}

	/**
	 * 发送验证码
	 */
	private void sendVerifyCode() {
		phone = numberEdt.getText().toString().trim();
		Random rand = new Random();
		captcha = rand.nextInt(89999) + 10000;

		// The number is trimmed first, so input of only spaces counts as empty.
		if (phone.equals("")) {

			Toast.makeText(getApplicationContext(), "手机号为空!", Toast.LENGTH_SHORT)
					.show();

		} else if (!Utils.isMobileNumber(phone)) {
			Toast.makeText(getApplicationContext(), "手机号长度为11位!",
					Toast.LENGTH_SHORT).show();
		} else {
			// The countdown starts before the request goes out, so it runs whether or not sending
			// succeeds.
			time.start();
			sendSMS("magic/sendsms", phone);
		}
	}

	/**
	 * 请求发送短信验证码
	 * 
	 * @param api
	 * @param mPhoneNumber
	 */
	private void sendSMS(String api, String mPhoneNumber) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", mPhoneNumber);
			ProgressHUD.showLoadingMessage(this,
					"正在发送验证码...", false);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String str = obj.toString();

		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token, Global.city_id,
				str, new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo,
							Response response) {
						ProgressHUD.dismiss();
						// Cookies are merged before the error field is checked, so they are kept
						// even when the server rejects the request.
						WaiMaiApplication.cookieStore=Utils.getCookieString(response, WaiMaiApplication.cookieStore);
						if (jhRepo.error.equals("0")) {
							code=jhRepo.data.code;
							
							Toast.makeText(getApplicationContext(),
									"获取验证码成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									getApplicationContext(),
									"获取验证码失败"+ jhRepo.message,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void failure(RetrofitError error) {

						ProgressHUD.showErrorMessage(MdyPwdActivity.this,
								getString(R.string.error_network));
					}
				});

	}
	/**
	 * Checks run in order and stop at the first failure: empty phone, bad phone format, empty
	 * code, empty password, then mismatch. For example, "abc123" against "abc124" passes the first
	 * four and shows the mismatch toast; an empty confirmation against "abc123" also fails as a
	 * mismatch.
	 */
	private void change() {
		phone = numberEdt.getText().toString().trim();
		code = codeEdt.getText().toString().trim();
		newpwd = newpwdEdt.getText().toString().trim();
		confirmpwd = confirmpwdEdt.getText().toString().trim();
		if (phone.equals("")) {
			Toast.makeText(this, "手机号为空!", Toast.LENGTH_SHORT).show();
		} 
		else if (!Utils.isMobileNumber(phone)) {
			Toast.makeText(this, "手机号长度为11位!", Toast.LENGTH_SHORT).show();
		} 
		else if (code.equals("")) {
			Toast.makeText(this, "验证码为空!", Toast.LENGTH_SHORT).show();
		} 
		else if (newpwd.equals("")) {
			Toast.makeText(this, "密码为空!", Toast.LENGTH_SHORT).show();
		} 
		else if (!newpwd.equals(confirmpwd)) {
			Toast.makeText(this, "密码不一致!", Toast.LENGTH_SHORT).show();
		} 
		
		else {
			// The submitted code is the one typed into codeEdt, not the value returned by the SMS
			// request.
			request("passport/forgot", phone, code, newpwd);

		}
	}
	/**
	 * 重置密码
	 * 
	 * @param api
	 * @param phone
	 * @param mVerification
	 * @param password
	 */
	private void request(String api, String phone,
			String mVerification, String password) {
		// Sends mobile, sms_code and new_passwd as one JSON string; the loading HUD is shown
		// before the request and dismissed in both success branches.
		JSONObject obj = new JSONObject();
		try {
			obj.put("mobile", phone);
			obj.put("sms_code", mVerification);
			obj.put("new_passwd", password);
			ProgressHUD.showLoadingMessage(this,
					"请稍后...", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token, Global.city_id,
				str, new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo,
							Response response) {
						// Only error "0" refreshes the cookies and closes the screen; any other
						// error keeps the screen open and appends the server message to the toast.
						if (jhRepo.error.equals("0")) {
							WaiMaiApplication.cookieStore=Utils.getCookieString(response, WaiMaiApplication.cookieStore);
							ProgressHUD.dismiss();
							Toast.makeText(getApplicationContext(),
									"修改成功", Toast.LENGTH_SHORT).show();						
							finish();
						} else {
							ProgressHUD.dismiss();
							Toast.makeText(getApplicationContext(),
									"修改失败"+jhRepo.message, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(MdyPwdActivity.this,
								getString(R.string.error_network));
					}
				});

	}
}
