/*
 * Shows the user's invitation totals and reward amounts, and opens a share screen with the invite
 * title, image and link. Each time the screen resumes with a login token, it fetches
 * "member/invite" behind a loading indicator, stores the share fields and fills five text views on
 * the UI thread. The share button passes whatever fields were last loaded, so before a successful
 * load they are null.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.activity.ShareActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;
import com.umeng.socialize.media.UMImage;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShareAboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView title_back;
    private TextView title_text;
    UMImage urlImage;
    private Button button;
    private TextView tv_share_count_person;
    private TextView tv_share_count_money;
    private TextView tv_share_money;
    private TextView tv_click_money;
    private TextView tv_get_money;


    /**
     * Filled only by a successful invite request; the share button sends them as they stand.
     */
    String title, photo, url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shareabout);
        initView();
    }

    private void initView() {
        title_text = (TextView) findViewById(R.id.title_name);
        title_text.setText("分享");
        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);
        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);

        tv_share_count_person = (TextView) findViewById(R.id.tv_share_count_person);
        tv_share_count_money = (TextView) findViewById(R.id.tv_share_count_money);
        tv_share_money = (TextView) findViewById(R.id.tv_share_money);
        tv_click_money = (TextView) findViewById(R.id.tv_click_money);
        tv_get_money = (TextView) findViewById(R.id.tv_get_money);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;

            case R.id.button:
                // ShareActivity is given the three share fields under the keys "title", "photo"
                // and "url".
                Intent intent = new Intent();
                intent.putExtra("title", title);
                intent.putExtra("photo", photo);
                intent.putExtra("url", url);
                intent.setClass(getApplicationContext(), ShareActivity.class);
                startActivity(intent);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Without a token the request is skipped, and the views keep whatever they already show.
        // With a token the data reloads on every resume.
        if (Global.token != null)
            request("member/invite");
    }

    private void request(String api) {
        // The indicator cannot be cancelled by the user. Success dismisses it, and failure shows
        // an error message through the same HUD class.
        ProgressHUD.showLoadingMessage(this, "请稍后...", false);
        ApiModule.apiService().requestData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, new Callback<JHRepo>() {
            @Override
            public void success(final JHRepo jhRepo, Response response) {
                // Keeps the cookie from the first response only; later responses never replace a
                // stored value.
                if (WaiMaiApplication.cookieStore == null)
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                ProgressHUD.dismiss();
                // An error value of "0" marks success; any other value gives a generic failure
                // toast and leaves the share fields unchanged.
                if (jhRepo.error.equals("0")) {
                    title = jhRepo.data.share_title;
                    photo = jhRepo.data.share_photo;
                    url = jhRepo.data.share_url;
                    // Views are updated through runOnUiThread, so the changes happen on the main
                    // thread whatever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_share_count_person.setText("累计邀请" + jhRepo.data.invite_count + "人，共赚取：");
                            tv_share_count_money.setText("" + jhRepo.data.invite_money);
                            tv_share_money.setText("" + jhRepo.data.hongbao_amount);
                            // The same hongbao_amount feeds three views: the plain figure above
                            // and these two invitation sentences.
                            tv_click_money.setText("点击邀请好友，免费邀请他" + jhRepo.data.hongbao_amount + "元红包，");
                            tv_get_money.setText("当好友下单成功，你也将获得" + jhRepo.data.hongbao_amount + "元红包！");
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "获取失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ProgressHUD.showErrorMessage(ShareAboutActivity.this, getString(R.string.error_network));
            }
        });
    }
}
