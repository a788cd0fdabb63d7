package com.renvoria.waimai.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;

/**
 * Where the open shop is: its name and position (Global.shopName, Global.lat and Global.lng, as
 * the screen that opened the shop set them), as text.
 */
public class ShopMapActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_map);
		((TextView) findViewById(R.id.title_name)).setText(R.string.shop_map_title);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.shop_map_name)).setText(Global.shopName);
		((TextView) findViewById(R.id.shop_map_position)).setText("纬度 " + Global.lat + "，经度 " + Global.lng);
	}
}
