/*
 * Fetches the member's exchange records from mall/order/items once in onCreate and shows each as
 * one formatted string in a plain list. The record_empty view takes the list's place whenever it
 * has no rows. Each line is built from the string resource mall_record_line, filled with the
 * record's title, product count, points and its timestamp in the yyyy-MM-dd HH:mm pattern.
 */
package com.renvoria.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.ToastUtil;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 兑换记录: the logged-in member's points-mall exchanges (mall/order/items), newest first, one line
 * each: the product, how many, the points paid and when.
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener {
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		ImageView back = (ImageView) findViewById(R.id.title_back);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.title_name)).setText("兑换记录");
		ListView list = (ListView) findViewById(R.id.record_list);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(mAdapter);
		// The empty view shows whenever the adapter has no rows: before the answer arrives, after
		// a failure and for a member with no exchanges.
		list.setEmptyView(findViewById(R.id.record_empty));
		requestRecords();
	}

	private void requestRecords() {
		ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		ApiModule.apiService().requestData("mall/order/items", Global.CUSTOM, Global.ANDROID, "1.0", Global.token,
				Global.city_id, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						// Compares from the constant side, so a missing error code counts as a
						// refusal rather than throwing.
						if (!"0".equals(jhRepo.error)) {
							ToastUtil.show(RecordActivity.this, jhRepo.message);
							return;
						}
						List<String> lines = new ArrayList<String>();
						// The arguments must stay in the order of the placeholders in
						// mall_record_line; convertDate turns the server's dateline into the
						// display pattern.
						for (Data record : jhRepo.data.items) {
							lines.add(getString(R.string.mall_record_line, record.title, record.product_number,
									record.jifen, Utils.convertDate(record.dateline, "yyyy-MM-dd HH:mm")));
						}
						// Clearing and then adding replaces the rows; ArrayAdapter notifies the
						// list of each change by default.
						mAdapter.clear();
						mAdapter.addAll(lines);
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(RecordActivity.this, getString(R.string.error_network));
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow is registered, so any click closes the screen.
		finish();
	}
}
