/*
 * Shows the app's name and the installed version read from the package manager, under a title bar
 * whose back arrow closes the screen.
 */
package com.renvoria.waimai.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;

/**
 * The "about" page: the app's name and its version.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.title_name)).setText("关于");
		findViewById(R.id.title_back).setOnClickListener(this);
		// Stays empty if the package lookup fails, so only 版本 is shown.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_name)).setText(getString(R.string.app_name));
		((TextView) findViewById(R.id.about_version)).setText("版本 " + version);
	}

	@Override
	public void onClick(View v) {
		// The back arrow is the only view registered here, so any click closes the screen.
		finish();
	}
}
