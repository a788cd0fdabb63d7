/*
 * Takes the invitation's title, image address and link from the intent, shows them, and prepares
 * one share payload with the Umeng social service. Two WeChat handlers are registered with the
 * SDK, a plain one and one set to moments, matching the two platforms the buttons pass to share.
 * The content and media are set once in onCreate, and each share call posts that same payload.
 */
package com.renvoria.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * Shows the invitation that ShareAboutActivity hands over ("title", "photo", "url") and shares it
 * to WeChat friends or moments through the Umeng share service.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String WX_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
	private UMSocialService mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		String title = getIntent().getStringExtra("title");
		String photo = getIntent().getStringExtra("photo");
		String url = getIntent().getStringExtra("url");

		((TextView) findViewById(R.id.title_name)).setText("分享");
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.share_title)).setText(title);
		((TextView) findViewById(R.id.share_url)).setText(url);
		Utils.displayImage(photo, (ImageView) findViewById(R.id.share_photo));
		findViewById(R.id.share_weixin).setOnClickListener(this);
		findViewById(R.id.share_circle).setOnClickListener(this);

		// One handler serves friends and the second, with setToCircle, serves moments; both are
		// registered before any share call.
		new UMWXHandler(this, WX_APP_ID, WX_APP_SECRET).addToSocialSDK();
		UMWXHandler circle = new UMWXHandler(this, WX_APP_ID, WX_APP_SECRET);
		circle.setToCircle(true);
		circle.addToSocialSDK();

		// The image carries the title and the target link with it, so the shared item holds all
		// three values from the intent.
		UMImage image = new UMImage(this, photo);
		image.setTitle(title);
		image.setTargetUrl(url);
		// The service is looked up by a fixed descriptor; the content and media set on it here are
		// what postShare sends.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		mController.setShareContent(title);
		mController.setShareMedia(image);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.share_weixin:
			share(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.share_circle:
			share(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		}
	}

	private void share(SHARE_MEDIA platform) {
		// WeChat's answer comes back to WXEntryActivity, which hands it to Umeng when sharing.
		Global.WX_TAG = "Share";
		mController.postShare(this, platform, new SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Only ST_CODE_SUCCESSED counts as success; any other code shows 分享失败.
				Toast.makeText(getApplicationContext(), eCode == StatusCode.ST_CODE_SUCCESSED ? "分享成功" : "分享失败",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
