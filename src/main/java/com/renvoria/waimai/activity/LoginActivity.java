package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.widget.ProgressHUD;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The ways in for a member who is not logged in: SMS login (RegisterActivity titled 短信登录),
 * sign-up (RegistersActivity), password reset (MdyPwdActivity) and sign-in with WeChat, whose
 * answer comes to WXEntryActivity. The screens that log the member in finish this one through
 * instance; WXEntryActivity calls dismess() when WeChat has answered.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	public static LoginActivity instance;

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		instance = this;
		((TextView) findViewById(R.id.title_name)).setText("登录");
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.login_sms).setOnClickListener(this);
		findViewById(R.id.login_register).setOnClickListener(this);
		findViewById(R.id.login_forget).setOnClickListener(this);
		findViewById(R.id.login_wechat).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.login_sms:
			intent.setClass(this, RegisterActivity.class);
			intent.putExtra("title", "短信登录");
			startActivity(intent);
			break;
		case R.id.login_register:
			intent.setClass(this, RegistersActivity.class);
			startActivity(intent);
			break;
		case R.id.login_forget:
			intent.setClass(this, MdyPwdActivity.class);
			startActivity(intent);
			break;
		case R.id.login_wechat:
			wechatLogin();
			break;
		default:
			break;
		}
	}

	/** Asks WeChat to sign the user in; WeChat answers WXEntryActivity with a code. */
	private void wechatLogin() {
		Global.WX_TAG = "Login";
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_login";
		ProgressHUD.showLoadingMessage(this, getString(R.string.account_wechat_opening), true);
		api.sendReq(req);
	}

	/** WeChat has answered: closes the wait shown since the WeChat button. */
	public void dismess() {
		ProgressHUD.dismiss();
	}
}
