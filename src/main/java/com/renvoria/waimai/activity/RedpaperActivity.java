/*
 * Lists the member's red packets from member/hongbao in a RedpaperAdapter and asks the server
 * again on every onResume. The adapter is given the already chosen hongbao_id before the first
 * load. In order mode the request asks for status 1, and a tap compares the order price with the
 * packet's min_amount before handing the packet back; in other modes taps are ignored. The link in
 * the title bar opens ExChangeActivity.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.RedpaperAdapter;
import com.renvoria.waimai.model.Data;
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

/**
 * The member's red packets (member/hongbao) and the way to ExChangeActivity. Started with "type"
 * "order" (with the order's "price" and the picked "hongbao_id") it lists the usable ones, and a
 * tap on one the price reaches hands its amount and id back through Global.amount,
 * Global.hongbao_id and Global.isHongBao and closes the screen; "mine" and "notice" list them all.
 */
public class RedpaperActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ImageView mBackIv;
	private TextView mTitleTv, mExchangeTv;
	private ListView mListView;
	private RedpaperAdapter adapter;
	private String type;
	/**
	 * The order total passed in, 0 when absent; then only packets whose min_amount is 0 or less
	 * can be picked.
	 */
	private float price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpaper);
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		price = intent.getFloatExtra("price", 0);

		mBackIv = (ImageView) findViewById(R.id.title_back);
		mTitleTv = (TextView) findViewById(R.id.title_name);
		mExchangeTv = (TextView) findViewById(R.id.title_right);
		mListView = (ListView) findViewById(R.id.redpaper_listview);
		mTitleTv.setText("order".equals(type) ? "选择红包" : "我的红包");
		adapter = new RedpaperAdapter(this);
		// The id of the packet the order already uses, 0 when none is passed; the adapter gets it
		// before any rows arrive.
		adapter.setId(intent.getIntExtra("hongbao_id", 0));
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		mBackIv.setOnClickListener(this);
		mExchangeTv.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also after ExChangeActivity, so that an exchanged packet shows.
		requestHongbao();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.title_right:
			startActivity(new Intent(this, ExChangeActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!"order".equals(type)) {
			return;
		}
		Data item = (Data) adapter.getItem(position);
		// Only a price strictly below the minimum is refused: price 18.5 with min_amount 20 shows
		// a toast naming 20, while price 20 with min_amount 20 passes.
		if (price < item.min_amount) {
			Toast.makeText(this, "订单金额未满" + item.min_amount + "元，不能使用该红包", Toast.LENGTH_SHORT).show();
			return;
		}
		// All three globals are set together; isHongBao is the flag that marks amount and
		// hongbao_id as freshly chosen.
		Global.amount = item.amount;
		Global.hongbao_id = item.hongbao_id;
		Global.isHongBao = true;
		finish();
	}

	private void requestHongbao() {
		JSONObject obj = new JSONObject();
		try {
			// The order screen asks for the usable ones only, as ConfirmOrderActivity does.
			obj.put("type", "0");
			obj.put("status", "order".equals(type) ? "1" : "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		ApiModule.apiService().requestNeedData("member/hongbao", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, obj.toString(), new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						// Stores the cookie string only while none is held, so the first answer
						// kept stays for the app.
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						ProgressHUD.dismiss();
						if (jhRepo.error.equals("0")) {
							// setDatas swaps in the new list, so each resume shows the server's
							// current set instead of adding to the old rows.
							adapter.setDatas(jhRepo.data.items);
						} else {
							ProgressHUD.showErrorMessage(RedpaperActivity.this, jhRepo.message);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(RedpaperActivity.this, getString(R.string.error_network));
					}
				});
	}
}
