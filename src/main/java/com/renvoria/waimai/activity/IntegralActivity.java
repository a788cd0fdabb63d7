/*
 * Shows the member's points balance and a paged log of points entries, loaded from
 * "member/log/jifen" into a BalanceAdapter inside a pull-to-refresh scroll view. init wires the
 * views and requests page 1. Pull-down resets pageNum to 1 and pull-up increments it, and each
 * pull sends a new request. The callback replaces the adapter's items when pageNum is 1 and
 * appends them otherwise. A network failure swaps the list for a no_network panel whose retry view
 * reloads page 1.
 */
package com.renvoria.waimai.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.MainActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.BalanceAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ListViewForScrollView;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IntegralActivity extends BaseActivity implements View.OnClickListener {
	private TextView title_text,integral;
	private ImageView title_back;
	RelativeLayout no_network;
	TextView fresh;
	private PullToRefreshScrollView scrollView;
	private ListViewForScrollView listView;
	private BalanceAdapter adapter;
	private Button mall_button;
	List<Data> datas=new ArrayList<Data>();
	/**
	 * Shared by the refresh listener and the request callback; the callback reads its value when
	 * the response arrives, not the page that was sent.
	 */
	int pageNum=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integral);
		init();
	}
	private void init(){
		title_text = (TextView) findViewById(R.id.title_name);
		title_text.setText("我的积分");
		title_back = (ImageView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);
		integral=(TextView)findViewById(R.id.integral);
		mall_button=(Button)findViewById(R.id.integral_button);
		mall_button.setOnClickListener(this);
		listView=(ListViewForScrollView)findViewById(R.id.listview);
		adapter=new BalanceAdapter(IntegralActivity.this);
		listView.setAdapter(adapter);
		no_network = (RelativeLayout) findViewById(R.id.no_network);
		fresh = (TextView) findViewById(R.id.fresh);
		fresh.setOnClickListener(this);
		no_network.setVisibility(View.GONE);
		scrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
		// BOTH enables pull-down to reload page 1 and pull-up to load the next page.
		scrollView.setMode(PullToRefreshBase.Mode.BOTH);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// 下拉刷新
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
				 pageNum=1;
				request("member/log/jifen", pageNum, false);
				// FinishRefresh does no background work, so onRefreshComplete runs on the UI
				// thread almost at once, whether or not the request has returned.
				new FinishRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// 上拉加载
				pageNum++;
				refreshView.setPullLabel("上拉加载");
				refreshView.setRefreshingLabel("正在载入...");
				refreshView.setReleaseLabel("放开加载");
				// pageNum has just gone from, say, 1 to 2, so when this response arrives the
				// callback appends its items instead of replacing the list.
				request("member/log/jifen", pageNum, false);
				new FinishRefresh().execute();
			}
		});
		request("member/log/jifen",pageNum, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.title_back:
				finish();
				break;
			case R.id.fresh:
				// The retry always asks for page 1 with network=true so success() shows the list
				// again and hides no_network. Replace-or-append is decided by the pageNum field, so
				// it goes back to 1 as well.
				pageNum=1;
				request("member/log/jifen",1, true);
				break;
			case R.id.integral_button:
				finish();
				// Closes this screen and asks the main activity's static instance to switch to its
				// mall tab.
				MainActivity.instance.showMallTab();
				break;
			default:
				break;
		}
	}
	/**
	 * Posts {"page": page} as the JSON body; network is true only for the retry, so that a
	 * successful reply also restores the list view.
	 */
	private void request(String api,int page,final boolean network) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("page", page);
			// The loading HUD is dismissed in both success and failure.
			ProgressHUD.showLoadingMessage(IntegralActivity.this, "正在加载数据...", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonParams = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token, Global.city_id,
				jsonParams, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						// The cookie string is taken from a response only while the shared store
						// is still empty.
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils
									.getCookieString(response);
						}
						ProgressHUD.dismiss();
						// An error code of "0" means success; any other code shows an error
						// message and leaves the list and balance as they were.
						if (jhRepo.error.equals("0")) {
							datas=jhRepo.data.items;
							integral.setText(jhRepo.data.jifen);
							if (network) {
								scrollView.setVisibility(View.VISIBLE);
								no_network.setVisibility(View.GONE);
							}
							// After a pull-down or retry pageNum is 1, so the list is replaced;
							// after two pull-ups it is 3, so page 3's items are appended.
							if (pageNum==1){
								adapter.setDatas(datas);
								adapter.notifyDataSetChanged();
							}else{
								adapter.appendDatas(datas);
								adapter.notifyDataSetChanged();
							}
						} else {
							ProgressHUD.showErrorMessage(IntegralActivity.this,"加载数据失败");
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.dismiss();
						// Hides the content and shows the retry panel; the success path with
						// network=true reverses this.
						scrollView.setVisibility(View.GONE);
						no_network.setVisibility(View.VISIBLE);
					}
				});
	}
	// 刷新
	public class FinishRefresh extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Stops the pull-to-refresh animation started by either pull gesture.
			scrollView.onRefreshComplete();
		}
	}

}
