/*
 * Runs one screen in two modes chosen by the "title" string extra of the launching intent: phone
 * plus SMS-code login, or binding a WeChat account to a phone number. In bind mode, onCreate first
 * swaps the refresh token for an access token and then loads the WeChat nickname and avatar URL
 * into fields that requestBindWechat sends later. The code button checks the phone number, starts
 * the countdown and asks the server for an SMS. The login button checks phone and code, then posts
 * to passport/login or passport/wxbind. Both flows store the returned user in AccountInfo and
 * Global.token, and update the shared WaiMaiApplication.cookieStore.
 */
package com.brivevel.waimai.activity;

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
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.MainActivity;
import com.brivevel.waimai.R;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView title_back;
    private TextView title_text;
    private Button code_button;
    private Button login_button;
    private EditText mPhoneNumberEt;
    private EditText mVerifyNumberEt;
    private String mPhoneNumber;  //手机号
    private String mVerification; //验证码
    /**
     * Set to a random five-digit number on each code request.
     */
    private int captcha;
    /**
     * Countdown tied to code_button, created in initView and started just before each SMS request.
     */
    private TimeCount time;
    /**
     * Mode selector. Exactly "短信登录" means SMS login, and any other value takes the WeChat bind
     * path in login().
     */
    private String title;
    ProgressDialog progressDialog;
    /**
     * WeChat identity from the intent. It is filled only when the title is exactly "微信绑定".
     */
    private String openid;
    private String refresh_token;
    private String unionid;
    /**
     * Filled asynchronously by requestUserInfo. Until that callback runs, it stays null and is
     * sent to the server that way.
     */
    private String headimgurl;
    private String nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        Intent intent = getIntent();
        // The intent must carry extras with a "title" string. Otherwise getExtras() or the equals
        // below throws.
        title = intent.getExtras().getString("title");
        if (title.equals("微信绑定")){
            openid = intent.getExtras().getString("openid");
            refresh_token = intent.getExtras().getString("refresh_token");
            unionid = intent.getExtras().getString("unionid");
            // Starts the refresh-token to user-info chain at once, so nickname and avatar are
            // ready by the time the user binds.
            requestRefresWechat(refresh_token);

        }

        // Runs after title is read, because initView puts it in the header and picks the button
        // label from it.
        initView();
    }

    private void initView() {
        title_text = (TextView) findViewById(R.id.title_name);
        title_text.setText(title);
        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);
        mPhoneNumberEt = (EditText)findViewById(R.id.login_phonenumber);
        mVerifyNumberEt = (EditText)findViewById(R.id.login_verifynumber);
        login_button = (Button)findViewById(R.id.login);
        login_button.setOnClickListener(this);
        code_button = (Button) findViewById(R.id.code);
        code_button.setOnClickListener(this);
        //验证码
        time = new TimeCount(60000,1000,code_button,RegisterActivity.this);
        // Only the exact SMS-login title gets the login label. Every other title, including the
        // WeChat one, shows the bind label.
        if (title.equals("短信登录")){
            login_button.setText("立即登录");

        }else{
            login_button.setText("绑定手机");
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.login:
                login();
                break;
            case R.id.code:
                sendVerifyCode();
                break;
        }
    }

    //获取验证码
    private void sendVerifyCode() {
       // trim() makes a whitespace-only entry count as empty in the check below.
       mPhoneNumber = mPhoneNumberEt.getText().toString().trim();
        // nextInt(89999) yields 0..89998, so captcha falls in 10000..99998. For example, 0 gives
        // 10000.
        captcha = new Random().nextInt(89999)+10000;
        // Checks run in order and only the first failing one shows a toast. The countdown and
        // request start only when the number passes Utils.isMobileNumber.
        if(mPhoneNumber.equals("")){
            Toast.makeText(getApplicationContext(), "手机号为空!", Toast.LENGTH_SHORT).show();
        }else {
            if(!Utils.isMobileNumber(mPhoneNumber)){
                Toast.makeText(getApplicationContext(), "手机号长度为11位!", Toast.LENGTH_SHORT).show();
            }else{
                // The countdown starts before the request returns, so it runs even if sending
                // fails.
                time.start();
                sendSMS("magic/sendsms",mPhoneNumber);
            }
        }

    }

    /**
     * Validates phone, then its format, then a non-empty code, and sends only when all pass. The
     * title picks which endpoint gets the data.
     */
    private void login(){
        mPhoneNumber = mPhoneNumberEt.getText().toString().trim();
        mVerification = mVerifyNumberEt.getText().toString().trim();
        if(mPhoneNumber.equals("")){
            Toast.makeText(RegisterActivity.this,"手机号为空!",Toast.LENGTH_SHORT).show();
        }else {
            if(!Utils.isMobileNumber(mPhoneNumber)){
                Toast.makeText(RegisterActivity.this,"手机号长度为11位!",Toast.LENGTH_SHORT).show();
            }else {
                if(mVerification.equals("")){
                    Toast.makeText(RegisterActivity.this,"验证码为空!",Toast.LENGTH_SHORT).show();
                }else {
                    if (title.equals("短信登录")){
                        requestlogin("passport/login",mPhoneNumber,mVerification);
                    } else{
                        // Sets the same label that initView already gave in this mode.
                        login_button.setText("绑定手机");
                        // Passes the openid field from the intent. This is null if the title was
                        // not exactly "微信绑定".
                        requestBindWechat(openid);
                    }

                }
            }

        }

    }

    /**
     * Sends phone, SMS code and WeChat identity to passport/wxbind. On success it saves the
     * returned user and opens MainActivity, leaving this screen on the back stack.
     */
    private void requestBindWechat(String openid) {
        JSONObject jsonObject = new JSONObject();
        String data ;
        try {
            jsonObject.put("mobile",mPhoneNumber);
            jsonObject.put("sms_code",mVerification);
            jsonObject.put("wx_openid",openid);
            jsonObject.put("wx_unionid",unionid);
            jsonObject.put("wx_nickname",nickname);
            jsonObject.put("wx_headimgurl",headimgurl);
            // The HUD stays up until a callback dismisses it or replaces it with an error message.
            ProgressHUD.showLoadingMessage(this, "正在登录...", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        data = jsonObject.toString();
        Log.e("+++wx_unionid++++",unionid);
        // Uses the same header arguments as every request here: client type, platform, version
        // "1.0", the current Global.token and city id.
        ApiModule.apiService().requestNeedData("passport/wxbind", Global.CUSTOM,
                Global.ANDROID, "1.0", Global.token, Global.city_id, data, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        // An error field of "0" means success, and any other value is treated as a
                        // server-side refusal.
                        if (jhRepo.error.equals("0")) {
                            // Unlike the login and SMS paths, the cookie is taken from this
                            // response only when none is stored yet.
                            if (WaiMaiApplication.cookieStore == null){
                                WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                            }
                            ProgressHUD.dismiss();
                            UserInfos user = new UserInfos();
                            user.nickname = jhRepo.data.nickname;
                            user.face = jhRepo.data.face;
                            user.mobile = jhRepo.data.mobile;
                            user.token = jhRepo.data.token;
                            // Global.token is updated alongside the saved account, so later
                            // requests carry the new token.
                            Global.token = jhRepo.data.token;
                            AccountInfo.getInstance().saveAccount(user);
                            Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setClass(RegisterActivity.this, MainActivity.class);
                            startActivity(intent);

                        } else {
                            // Shows the server's message text in place of the loading HUD.
                            ProgressHUD.showErrorMessage(RegisterActivity.this, jhRepo.message);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressHUD.showErrorMessage(RegisterActivity.this, getString(R.string.error_network));
                    }
                });
    }

    //获取验证码请求
    private void sendSMS(String Api,String mPhoneNumber) {
        JSONObject jsonObject = new JSONObject();
        String data;
        try {
            jsonObject.put("mobile",mPhoneNumber);
            ProgressHUD.showLoadingMessage(this, "正在发送验证码...", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data = jsonObject.toString();
        ApiModule.apiService().requestNeedData(Api, Global.CUSTOM,
                Global.ANDROID, "1.0",Global.token, Global.city_id, data, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        ProgressHUD.dismiss();
                        // The stored cookie string is combined with this response's cookies before
                        // the error code is checked, so it changes even on a refused request.
                        WaiMaiApplication.cookieStore = Utils.getCookieString(response, WaiMaiApplication.cookieStore);
                        if (jhRepo.error.equals("0")){
                            Toast.makeText(getApplicationContext(),"获取验证码成功",Toast.LENGTH_SHORT).show();


                        }else {
                            ProgressHUD.showErrorMessage(RegisterActivity.this, jhRepo.message);
                        }
                }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.showErrorMessage(RegisterActivity.this, getString(R.string.error_network));
            }
        });

    }

    //登录请求
    private void requestlogin(String Api,String mPhoneNumber,String mVerification){
        JSONObject jsonObject = new JSONObject();
        String data;
        try {
            jsonObject.put("mobile",mPhoneNumber);
            jsonObject.put("sms_code",mVerification);
            ProgressHUD.showLoadingMessage(this, "正在登录...", false);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        data = jsonObject.toString();
        ApiModule.apiService().requestNeedData(Api, Global.CUSTOM, Global.ANDROID, "1.0",
                Global.token, Global.city_id, data, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        if (jhRepo.error.equals("0")){
                            // Here cookies are merged only after the server reports success.
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response, WaiMaiApplication.cookieStore);
                            ProgressHUD.dismiss();
                            UserInfos user = new UserInfos();
                            user.nickname=jhRepo.data.nickname;
                            user.face=jhRepo.data.face;
                            user.mobile=jhRepo.data.mobile;
                            user.token=jhRepo.data.token;
                            Global.token=jhRepo.data.token;
                            AccountInfo.getInstance().saveAccount(user);
                            Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT).show();
                            // Relies on the static instance of LoginActivity, so LoginActivity
                            // must have been created before this screen.
                            LoginActivity.instance.finish();
                            finish();
                        }else {
                            ProgressHUD.showErrorMessage(RegisterActivity.this, jhRepo.message);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressHUD.showErrorMessage(RegisterActivity.this, getString(R.string.error_network));
                    }
                });
    }
    /**
     * 刷新微信token
     */
    private void requestRefresWechat(String refresh_token) {
        // Uses the WeChat refresh grant. A success hands the new access token straight to
        // requestUserInfo.
        WechatModel.apiService().requestRefresWechat("YOUR_WECHAT_APP_ID", "refresh_token",
                refresh_token, new Callback<WechatRepo>() {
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
     * 获取授权后的微信用户信息
     */
    private void requestUserInfo(String access_token) {
        // Needs both the fresh access token and the openid from the intent.
        WechatModel.apiService().requestUserInfo(access_token, openid, new Callback<WechatRepo>() {
            @Override
            public void success(WechatRepo wechatRepo, Response response) {
                // Written from a network callback and read later when the bind request is built.
                headimgurl = wechatRepo.headimgurl;
                nickname = wechatRepo.nickname;
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

}
