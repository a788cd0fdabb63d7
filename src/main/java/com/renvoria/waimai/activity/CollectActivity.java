/*
 * Shows the signed-in member's saved shops in a pull-to-refresh list, loaded page by page from
 * "member/collect/items". Every load goes through request, which posts {"page": n} with the global
 * token and city. Its success callback replaces or appends adapter rows depending on pageNum, and
 * its failure callback swaps the list for the no_network panel, whose fresh button retries.
 * Tapping a row puts shop details into Global fields and opens ShopActivity.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.ShopsAdapter;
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

public class CollectActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private TextView title_text;
	private ImageView title_back;
	private TextView fresh;
	RelativeLayout no_network;
	private PullToRefreshListView listView;
	private ShopsAdapter adapter;
	
	List<Data> datas = new ArrayList<Data>();
	/**
	 * Page last requested. It is reset to 1 on pull-down, retry and each return to the screen, and
	 * raised on pull-up. A success response replaces the list when this is 1 and appends otherwise.
	 */
	int pageNum = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		initView();
	}
	
	private void initView(){
		title_text = (TextView)findViewById(R.id.title_name);
		title_text.setText("我的收藏");
		
		title_back = (ImageView)findViewById(R.id.title_back);
		
		no_network = (RelativeLayout)findViewById(R.id.no_network);
		
		fresh = (TextView)findViewById(R.id.fresh);
		fresh.setOnClickListener(this);
		
		title_back.setOnClickListener(this);
		
		listView = (PullToRefreshListView)findViewById(R.id.listview);
		
		adapter = new ShopsAdapter(getApplicationContext());
		
		listView.setAdapter(adapter);
		
		// BOTH turns on pull-down (reload page 1) and pull-up (next page) in the listener below.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		
		listView.setOnItemClickListener(this);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				String lable = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(lable);
				
				pageNum = 1;

				request("member/collect/items",pageNum,false);	
				
				// The indicator is cleared once this empty task posts back to the main thread, not
				// when the response above arrives.
				new FinishRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// The field is raised before the call, and the success callback reads this field
				// rather than its page argument, so any value above 1 makes the response append.
				pageNum++;
				request("member/collect/items",pageNum,false);
				new FinishRefresh().execute();	
			}					
		});
	}
	
	/**
	 * doInBackground does nothing, so the task only defers onRefreshComplete to a later
	 * main-thread message, after the refresh listener has returned.
	 */
	public class FinishRefresh extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			listView.onRefreshComplete();
		}	
	}
	
	/**
	 * onResume also runs right after onCreate, so this is where the first page is loaded. Each
	 * return to the screen loads page 1 again.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		pageNum = 1;
		request("member/collect/items",pageNum,false);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.fresh:
			pageNum = 1;
			// Only this retry passes network=true, so only it makes the list visible again and
			// hides the no_network panel after a failure left them swapped.
			request("member/collect/items",1,true);
			break;
		}
	}

	private void request(String api,int page,final boolean network){
		JSONObject obj = new JSONObject();
		// The HUD is not cancelable by the user; both callbacks below dismiss it.
		ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		try {
			obj.put("page", page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, 
				"1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo, Response response) {
						// The cookie string is captured from the first successful response only
						// and kept afterwards.
						if(WaiMaiApplication.cookieStore == null){
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						ProgressHUD.dismiss();
						// An error code of "0" marks success; any other code shows a fixed failure
						// message and leaves the list unchanged.
						if(jhRepo.error.equals("0")){
							datas = jhRepo.data.items;
							
							if(network){
								listView.setVisibility(View.VISIBLE);
								no_network.setVisibility(View.GONE);
							}
							
							// pageNum is read when the response arrives, so a pull-down between
							// request and response turns a pending next page into a replacement.
							if(pageNum == 1){	
								adapter.setDatas(datas);
							
							}else{
								adapter.appendDatas(datas);
							}
						}else{
							ProgressHUD.showErrorMessage(CollectActivity.this, "加载数据失败");
						}
					}
					
					@Override
					public void failure(RetrofitError error) {	
						ProgressHUD.dismiss();
						listView.setVisibility(View.GONE);
						no_network.setVisibility(View.VISIBLE);
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Data data = (Data)parent.getAdapter().getItem(position);
		
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ShopActivity.class);
		intent.putExtra("shop_id", data.shop_id);
		// Only shop_id and praise go into the Intent; opening hours, name and coordinates are
		// handed over through static Global fields.
		Global.startTime = data.yy_stime;
		Global.overTime = data.yy_ltime;
		Global.shopName = data.title;
		Global.lat = data.lat;
		Global.lng = data.lng ;
		
		// The zero check keeps a shop with no comments from dividing by zero and gives it a praise
		// of 0.
		float praise = data.comments == 0 ? 0 : data.praise_num/data.comments;
		
		intent.putExtra("praise", ""+praise);
		
		startActivity(intent);
	}

}
