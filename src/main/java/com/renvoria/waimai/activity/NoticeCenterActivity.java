/*
 * Shows the member's notices in a pull-to-refresh list that loads pages from member/msg and, on a
 * tap, marks a notice read before opening the order or red-packet screen. Every load goes through
 * requestNotice, which shows a progress HUD and posts a JSON body with type 0, is_read 2 and the
 * page. Its callback replaces the adapter data on page 1 and appends otherwise. The pageNum field
 * is shared by resume, the refresh button and both pull gestures. A failed load swaps the list for
 * the no-network panel.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.NoticeAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NoticeCenterActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Holds only the items of the latest response; it is reassigned on each successful load and
	 * not accumulated here, so appending is left to the adapter.
	 */
	List<Data> datas = new ArrayList<Data>();
	private ImageView title_back;
	private TextView title_text;
	private PullToRefreshListView noticeList;
	private NoticeAdapter adapter;
	RelativeLayout no_network;
	TextView fresh;

	/**
	 * Page to request next, starting at 1; resume, the refresh button and pull-down reset it to 1,
	 * and pull-up increments it.
	 */
	int pageNum = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_center);
		initView();
	}

	private void initView() {
		title_text = (TextView) findViewById(R.id.title_name);
		title_text.setText("信息中心");
		title_back = (ImageView) findViewById(R.id.title_back);
		title_back.setOnClickListener(this);

		no_network = (RelativeLayout) findViewById(R.id.no_network);
		fresh = (TextView) findViewById(R.id.fresh);
		fresh.setOnClickListener(this);
		no_network.setVisibility(View.GONE);

		noticeList = (PullToRefreshListView) findViewById(R.id.notice_listView);
		adapter = new NoticeAdapter(getApplicationContext());
		noticeList.setAdapter(adapter);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page,
		// through the OnRefreshListener2 below.
		noticeList.setMode(PullToRefreshBase.Mode.BOTH);
		noticeList.setOnItemClickListener(this);
		noticeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 刷新数据
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				pageNum = 1;
				requestNotice("member/msg", 0, 2, pageNum, false);
				// FinishRefresh ends the pull indicator as soon as the request is queued, without
				// waiting for the response; the progress HUD stays up until the callback dismisses
				// it.
				new FinishRefresh().execute();
			}

			// Pull-up advances pageNum before requesting, e.g. from 1 to 2, so the callback sees
			// pageNum other than 1 and appends the page instead of replacing the list.
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 加载数据
				pageNum++;
				refreshView.setPullLabel("上拉加载");
				refreshView.setRefreshingLabel("正在载入...");
				refreshView.setReleaseLabel("放开加载");
				requestNotice("member/msg", 0, 2, pageNum, false);
				new FinishRefresh().execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts at the first page whenever the screen returns to the foreground, including
		// after coming back from a screen opened by a tap.
		pageNum = 1;
		requestNotice("member/msg", 0, 2, pageNum, false);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.fresh:
			pageNum = 1;
			// Passing true is the only way a success brings the list back and hides the no-network
			// panel; every other caller passes false and leaves visibility as the last failure set
			// it.
			requestNotice("member/msg", 0, 2, pageNum, true);
			break;

		default:
			break;
		}
	}

	/**
	 * The page argument goes into the request body, but success chooses between replacing and
	 * appending from the pageNum field as it stands when the response arrives.
	 */
	private void requestNotice(String api, int type, int is_read, int page,
			final boolean network) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			obj.put("is_read", is_read);
			obj.put("page", page);
			ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token, Global.city_id, str,
				new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						// The cookie string is captured from the first successful response only;
						// later responses never overwrite it.
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						ProgressHUD.dismiss();
						// An error code of "0" means success; any other code shows a toast with
						// the server message and leaves the list as it was.
						if (jhRepo.error.equals("0")) {
							datas = jhRepo.data.items;
							
							if(network == true){
								noticeList.setVisibility(View.VISIBLE);
								no_network.setVisibility(View.GONE);
							}
						
							if (pageNum == 1) {
								adapter.setDatas(datas);
								adapter.notifyDataSetChanged();
							} else {
								adapter.appendDatas(datas);
								adapter.notifyDataSetChanged();
							}

						} else {
							Toast.makeText(getApplicationContext(),
									"登录失败" + jhRepo.message, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.dismiss();
						// On network failure the list is hidden and the no-network panel with its
						// refresh button is shown instead.
						noticeList.setVisibility(View.GONE);
						no_network.setVisibility(View.VISIBLE);
					}
				});
	}

	// 刷新
	public class FinishRefresh extends AsyncTask<Void, Void, Void> {

		/**
		 * Does no work; the task exists only so onPostExecute calls onRefreshComplete on the UI
		 * thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			noticeList.onRefreshComplete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only message_id is sent to member/readmsg; type and order_id are kept to choose the next
		// screen once the server confirms.
		Data item = (Data) parent.getAdapter().getItem(position);
		String message_id = item.message_id;
		String type = item.type;
		String order_id = item.order_id;
		request("member/readmsg", message_id, type,order_id);

		
	}

	/**
	 * type and order_id are final because the callback reads them. On success a type of "2" opens
	 * OrderDetailsActivity with the order_id extra, and any other type opens RedpaperActivity with
	 * type "notice". Nothing opens unless the server returns error "0".
	 */
	private void request(String api, String message_id, final String type, final String order_id) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("message_id", message_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token, Global.city_id, str,
				new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						if (jhRepo.error.equals("0")) {
							Intent intent = new Intent();
							
							if(type.equals("2")){
								intent.putExtra("order_id", order_id);
								intent.setClass(getApplicationContext(), OrderDetailsActivity.class);
								startActivity(intent);
							}else{
								intent.putExtra("type", "notice");
								intent.setClass(getApplicationContext(), RedpaperActivity.class);
								startActivity(intent);
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"登录失败" + jhRepo.message, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void failure(RetrofitError error) {
					
					}
				});
	}
}
