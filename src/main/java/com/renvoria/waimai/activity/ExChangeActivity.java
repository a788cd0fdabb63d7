/*
 * Redeems a code typed by the user. The click handler trims the input and rejects it if empty.
 * requestExChange then wraps the code as JSON under the key sn and calls the shared API service
 * with the exchange path. The callback closes the screen on success, shows the server message on
 * refusal, and reports network failures through the progress overlay.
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
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExChangeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBackIv;
    private TextView mTitleTv;
    private EditText mInputCodeEt;
    private Button mExChangeBtn;
    private String mInputCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);
        initView();
    }

    private void initView() {
        mBackIv = (ImageView) findViewById(R.id.title_back);
        mTitleTv = (TextView) findViewById(R.id.title_name);
        mInputCodeEt = (EditText) findViewById(R.id.exchange_input_code);
        mExChangeBtn = (Button) findViewById(R.id.exchange_exchangebtn);

        mTitleTv.setText("兑换红包");
        mBackIv.setOnClickListener(this);
        mExChangeBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exchange_exchangebtn:
                mInputCode = mInputCodeEt.getText().toString().trim();
                // Empty input is rejected locally with a toast, and no request is made.
                if (Utils.isEmpty(mInputCode)) {
                    Toast.makeText(this, "兑换码为空!", Toast.LENGTH_SHORT).show();
                    return;
                }
                requestExChange("member/hongbao/exchange",mInputCode);
                break;
            case R.id.title_back:
                finish();
                break;
        }
    }

    private void requestExChange(String api, String sn) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("sn", sn);
            // The loading overlay appears before the call; success dismisses it, while failure
            // replaces it with an error message.
            ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        // Shows the submitted code back to the user before the request is sent.
        Toast.makeText(getApplicationContext(), sn, Toast.LENGTH_SHORT).show();
        ApiModule.apiService().requestNeedData(
                api,
                Global.CUSTOM,
                Global.ANDROID,
                "1.0",
                Global.token, Global.city_id,
                str, new Callback<JHRepo>() {
                    @Override
                    public void success(JHRepo jhRepo, Response response) {
                        // The cookie string from the first response is cached application-wide;
                        // later responses leave an existing value alone.
                        if (WaiMaiApplication.cookieStore == null) {
                            WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                        }
                        ProgressHUD.dismiss();
                        // An error code of "0" means the exchange succeeded and closes the screen;
                        // otherwise the server message is appended to the failure toast.
                        if (jhRepo.error.equals("0")) {
                            Toast.makeText(getApplicationContext(), "兑换成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "兑换失败" + jhRepo.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressHUD.showErrorMessage(ExChangeActivity.this, ExChangeActivity.this.getString(R.string.error_network));
                    }
                });
    }
}
