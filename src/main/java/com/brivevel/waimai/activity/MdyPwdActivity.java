/*
 * Resets a password with an SMS code. The user enters a phone number, requests a code from
 * "magic/sendsms", then sends the typed code and the new password, entered twice, to
 * "passport/forgot". sendVerifyCode and change both check the phone number with
 * Utils.isMobileNumber before making any request. sendVerifyCode also starts a 60-second TimeCount
 * tied to the code button. sendSMS stores response cookies in WaiMaiApplication.cookieStore for
 * any answer it receives, request stores them only when the reset succeeds, and a successful reset
 * closes the screen.
 */
package com.brivevel.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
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


    private TextView title_text;
    private ImageView title_back;

    private Button codeBtn;
    private Button confirmBtn;

    private EditText numberEdt;
    private EditText codeEdt;
    private EditText confirmpwdEdt;
    private EditText newpwdEdt;

    /**
     * Built with 60000 ms in total and a 1000 ms tick, and bound to codeBtn. It is started only
     * after the phone number passes validation.
     */
    private TimeCount time;
    /**
     * code holds the server's code after sendSMS succeeds, but change() overwrites it with the
     * typed value before anything is sent.
     */
    private String phone,code,confirmpwd,newpwd;

    private int captcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mdypwd);

        initView();
    }

    private void initView() {
        title_text = (TextView)findViewById(R.id.title_name);
        title_text.setText("登录");

        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);

        codeBtn = (Button)findViewById(R.id.codeBtn);
        codeBtn.setOnClickListener(this);

        confirmBtn = (Button)findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(this);

        numberEdt = (EditText)findViewById(R.id.phonenumber);
        codeEdt = (EditText)findViewById(R.id.codeEdt);
        confirmpwdEdt = (EditText)findViewById(R.id.newpwd);
        newpwdEdt = (EditText)findViewById(R.id.oldpwd);


        time = new TimeCount(60000, 1000, codeBtn,this);
    }

    @Override
    public void onClick(View v){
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
        }
    }

    @SuppressWarnings("static-access")
    private void sendVerifyCode() {

        phone = numberEdt.getText().toString().trim();
        Random random = new Random();
        // nextInt(89999) yields 0 to 89998, so captcha lies between 10000 and 99998.
        captcha = random.nextInt(89999) + 10000;

        // An empty number is checked before the format, and the countdown starts only when both
        // checks pass, so a bad number does not start the timer.
        if(phone.equals("")){
            Toast.makeText(getApplicationContext(), "手机号为空!", Toast.LENGTH_SHORT)
                    .show();
        }  else if (!Utils.isMobileNumber(phone)) {
            Toast.makeText(getApplicationContext(), "手机号长度为11位!", Toast.LENGTH_SHORT)
                    .show();
        }  else {
            time.start();
            sendSMS("magic/sendsms",phone);
        }
    }

    private void sendSMS(String api,String mPhoneNumber) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", mPhoneNumber);
            ProgressHUD.showLoadingMessage(this,"正在发送验证码...",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM,Global.ANDROID,"1.0",Global.token,Global.city_id,data,new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                // Cookies are merged on every success callback, even when error is not "0".
                WaiMaiApplication.cookieStore = Utils.getCookieString(response,WaiMaiApplication.cookieStore);
                if (jhRepo.error.equals("0")){
                    code = jhRepo.data.code;
                    Toast.makeText(getApplicationContext(),"获取验证码成功",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(),"获取验证码失败"+ jhRepo.message,Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The countdown started in sendVerifyCode keeps running after a failure.
                ProgressHUD.showErrorMessage(MdyPwdActivity.this, getString(R.string.error_network));
            }
        });
    }

    /**
     * The checks run in order, and the first that fails shows its toast and stops. Both passwords
     * are trimmed before they are compared, so spaces at either end do not cause a mismatch.
     */
    private void change(){
        phone = numberEdt.getText().toString().trim();
        code = codeEdt.getText().toString().trim();
        newpwd = newpwdEdt.getText().toString().trim();
        confirmpwd = confirmpwdEdt.getText().toString().trim();

        if(phone.equals("")){
            Toast.makeText(this,"手机号为空!", Toast.LENGTH_SHORT)
                    .show();
        }  else if (!Utils.isMobileNumber(phone)) {
            Toast.makeText(this, "手机号长度为11位!", Toast.LENGTH_SHORT)
                    .show();
        }  else if (code.equals("")) {
            Toast.makeText(this, "验证码为空!", Toast.LENGTH_SHORT)
                    .show();
        }   else if(newpwd.equals("")){
            Toast.makeText(this,"密码为空!", Toast.LENGTH_SHORT)
                    .show();
        }   else if(!newpwd.equals(confirmpwd)){
            Toast.makeText(this,"密码不一致!", Toast.LENGTH_SHORT)
                    .show();
        }   else {
            // The code sent here is the one the user typed, not the one returned by sendSMS.
            request("passport/forgot",phone,code,newpwd);
        }
    }

    private void request(String api,String phone,String mVerification,String pwd) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mobile", phone);
            obj.put("sms_code", mVerification);
            obj.put("new_passwd", pwd);
            ProgressHUD.showLoadingMessage(this,"请稍后...",false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM,Global.ANDROID,"1.0",Global.token,Global.city_id,data,new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                if (jhRepo.error.equals("0")) {
                    //存储cookie值
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response,WaiMaiApplication.cookieStore);
                    ProgressHUD.dismiss();
                    Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                else {
                    ProgressHUD.dismiss();
                    Toast.makeText(getApplicationContext(), "修改失败"+jhRepo.message, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The screen stays open after a failure, so the user can submit again.
                ProgressHUD.showErrorMessage(MdyPwdActivity.this, getString(R.string.error_network));
            }
        });

    }
}
