package com.renvoria.waimai.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;

/**
 * The address entry of an errand: the user types the address and its position (latitude and
 * longitude, filled with the device's own, Global.mylat/mylng, when it is known). Confirming
 * answers result code 1 with the extras "table" (as asked: "get" pickup or "out" delivery),
 * "Snippet" (the address), "lat" and "lng".
 */
public class MapActivity extends Activity implements View.OnClickListener {
	/** The result code of a chosen address. */
	public static final int RESULT_ADDRESS = 1;

	private EditText mAddrEt;
	private EditText mLatEt;
	private EditText mLngEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		boolean pickup = "get".equals(getIntent().getStringExtra("table"));
		((TextView) findViewById(R.id.title_name)).setText(pickup ? "取件地址" : "送件地址");
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.map_confirm).setOnClickListener(this);
		mAddrEt = (EditText) findViewById(R.id.map_addr);
		mLatEt = (EditText) findViewById(R.id.map_lat);
		mLngEt = (EditText) findViewById(R.id.map_lng);
		if (Global.mylat != 0 || Global.mylng != 0) {
			mLatEt.setText(String.valueOf(Global.mylat));
			mLngEt.setText(String.valueOf(Global.mylng));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				finish();
				break;
			case R.id.map_confirm:
				confirm();
				break;
			default:
				break;
		}
	}

	private void confirm() {
		String addr = mAddrEt.getText().toString().trim();
		if (addr.length() == 0) {
			Toast.makeText(this, "请输入地址", Toast.LENGTH_SHORT).show();
			return;
		}
		double lat, lng;
		try {
			lat = Double.parseDouble(mLatEt.getText().toString().trim());
			lng = Double.parseDouble(mLngEt.getText().toString().trim());
		} catch (NumberFormatException e) {
			lat = lng = 0;
		}
		if (lat == 0 || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
			Toast.makeText(this, "请输入正确的经纬度", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("table", getIntent().getStringExtra("table"));
		data.putExtra("Snippet", addr);
		data.putExtra("lat", lat);
		data.putExtra("lng", lng);
		setResult(RESULT_ADDRESS, data);
		finish();
	}
}
