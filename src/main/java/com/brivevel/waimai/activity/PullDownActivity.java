/*
 * Lists goods categories fetched from "mall/cate" and returns the chosen one to the caller as a
 * "cate_id" result extra, then closes. Row 0 stands for all categories (id "0"), and each later
 * row n maps to server item n-1. A touch that the list does not consume closes the screen without
 * a result.
 */
package com.brivevel.waimai.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.ListPullDownAdapter;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PullDownActivity extends BaseActivity {
	private Context mContext;
	private ListView mListPullDown;
	private Intent intent;
	private String title;
	ListPullDownAdapter mListAdapter;
	private JHRepo mJHRepoCategory;
	ProgressDialog progressDialog;
	String [] category={"全部","个户美妆","食品饮料","数码家电","日常家居","服饰鞋帽","健康家居","新品推荐"};
	private String BEAUTY__CATE_ID="1";
	private String FOODS__CATE_ID="2";
	private String DIGITAL__CATE_ID="3";
	private String HOUSEHOLD__CATE_ID="4";
	private String DRESS__CATE_ID="5";
	private String SPORTS__CATE_ID="6";
	private String All__CATE_ID="0";
	private String NEWGOODS__CATE_ID="7";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pulldown);
		initView();
	}
	/**
	 * 监听设置
	 */
	private void initView() {
		mContext = this;
		mListPullDown = (ListView) findViewById(R.id.list_pull_down);
		mListAdapter = new ListPullDownAdapter(this);
		// The request is sent before the click listener is set, but the adapter is attached only
		// in the success callback. So no row can be clicked before mJHRepoCategory holds data.
		requestGoodsCategory("mall/cate", "1");
		mListPullDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				intent = new Intent();
				// Position 0 is the extra "all" row, so server items start at position 1. For
				// example, a tap on position 3 returns the cate_id of items.get(2).
				if(position==0){
					intent.putExtra("cate_id", All__CATE_ID);
					setResult(Activity.RESULT_OK, intent);
				}else{
					intent.putExtra("cate_id", "" + mJHRepoCategory.data.items.get(position-1).cate_id);
					setResult(Activity.RESULT_OK, intent);
				}
				PullDownActivity.this.finish();
			}
		});
	}
	/**
	 * 下拉框监听
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch the list does not consume, such as one outside it, closes the activity without
		// setting a result, so the caller gets RESULT_CANCELED.
		finish();
		return true;
	}
	
	/**
	 * 向服务器请求商品类别
	 */
	private void requestGoodsCategory(String api,String mPage) {
		JSONObject obj = new JSONObject();
		try {
			// Only page "1" is requested, so the list shows just the first page the server
			// returns.
			obj.put("page", mPage);
			ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, str, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						// The reply's error field is not checked here; any non-null reply is
						// handed to the adapter.
						if (jhRepo != null) {
							mJHRepoCategory = jhRepo;
							mListAdapter.setItems(mJHRepoCategory);
							mListPullDown.setAdapter(mListAdapter);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(PullDownActivity.this,
								getString(R.string.error_network));
					}
				});
	}

}
