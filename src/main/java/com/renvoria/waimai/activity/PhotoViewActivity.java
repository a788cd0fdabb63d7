/*
 * Shows one full-screen photo whose file name arrives in the "photo" intent extra, appended to the
 * attachment image base URL. Tapping the photo or pressing back closes the screen with the same
 * exit animation.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Utils;

public class PhotoViewActivity extends BaseActivity {

	private ImageView mPhotoIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_photoview);

		initView();
	}

	private void initView() {
		Intent i = getIntent();
		mPhotoIv = (ImageView) findViewById(R.id.iv_photo);

		 Utils.displayImage("http://www.images.example/attachs/" + i.getStringExtra("photo"),
					mPhotoIv);
		 mPhotoIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// overridePendingTransition must follow finish() so this exit animation replaces
				// the default one.
				overridePendingTransition(R.anim.out1, R.anim.out2);
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.out1, R.anim.out2);
	}
}
