/*
 * Lists the user's orders with status "1", one page at a time, in a pull-to-refresh list. An
 * empty-state panel or a no-network panel takes the list's place when needed. requestOrder is the
 * single path to the server: it shows a loading HUD, posts the status and page number to
 * "order/items" and, on success, clears items for a refresh, appends the page and hands the whole
 * list to OrderAdapter. onResume, pull-down and the retry text restart at page 1, while pull-up
 * asks for the next page. A tapped row reads its order_id from the same items list.
 */
package com.renvoria.waimai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.MainActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.OrderDetailsActivity;
import com.renvoria.waimai.adapter.OrderAdapter;
import com.renvoria.waimai.model.AccountInfo;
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

/**
 * 订购页面
 * 待完成界面
 */
public class ToCompleteFragment extends Fragment implements View.OnClickListener{
	OrderAdapter orderAdapter;
	PullToRefreshListView listview;
	RelativeLayout no_network;
	LinearLayout nomsgLl;
	TextView fresh;
	private TextView mNoMsgTxtTv,mNoMsgTipsTv;
	private ImageView mNOMsgPicIv;
	private Button mCmmitBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tocomplete, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mNOMsgPicIv = (ImageView) view.findViewById(R.id.nomsg_pic);
		mNoMsgTxtTv = (TextView) view.findViewById(R.id.nomsg_txt);
		mNoMsgTipsTv = (TextView) view.findViewById(R.id.nomsg_tips);
		nomsgLl = (LinearLayout) view.findViewById(R.id.nomsg);
		mCmmitBtn = (Button) view.findViewById(R.id.nomsg_commitbtn);
		listview = (PullToRefreshListView) view.findViewById(R.id.tocomplete_listview);
		no_network = (RelativeLayout) view.findViewById(R.id.no_network);
		fresh = (TextView) view.findViewById(R.id.fresh);
		fresh.setOnClickListener(this);
		no_network.setVisibility(View.GONE);

		nomsgLl.setVisibility(View.GONE);
		mCmmitBtn.setOnClickListener(this);
		orderAdapter = new OrderAdapter(getActivity());
		listview.setAdapter(orderAdapter);
		// Starts with both pulls; a short page later switches it to pull-down only, and pull-down
		// and onResume switch it back.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Shows the time of this pull as the last-updated label in the list's header.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				pageNum = 1;
				listview.setMode(PullToRefreshBase.Mode.BOTH);
				requestOrder(pageNum,true,false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// The page number rises before the request, and isRefresh false makes the new page
				// append to items.
				pageNum++;
				requestOrder(pageNum,false,false);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent i = new Intent(getActivity(), OrderDetailsActivity.class);
				// The position indexes items directly, so items and the adapter's data must hold
				// the same orders in the same order.
				i.putExtra("order_id", "" + items.get(position).order_id);
				startActivity(i);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded from page 1, so paging starts again there, as after a pull-down.
		pageNum = 1;
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		// The two conditions are checked separately, so each one that holds sends its own page-1
		// request.
		if(AccountInfo.getInstance().isLogin()){
			requestOrder(1,true,false);
		}
		if(Global.SHOPCART_REFRESH){
			requestOrder(1,true,false);
			Global.SHOPCART_REFRESH = false;
		}
	}

	int pageNum = 1;
	List<Data> items = new ArrayList<Data>();
	int itemCount;
	String data;
	/**
	 * Stays true until a successful answer brings at least one order. While it is true, an empty
	 * or error answer shows the empty panel rather than an error message.
	 */
	boolean isFirst = true;
	/**
	 * isRefresh clears items before the new page is added. network is true only for the retry
	 * text, so a success brings the list back and hides the no-network panel.
	 */
	private void requestOrder(int pageNum, final boolean isRefresh, final boolean network){
		try {
			JSONObject obj = new JSONObject();
			obj.put("status","1");
			obj.put("page",""+pageNum);
			data = obj.toString();
			// Shown on every call and dismissed in both callbacks.
			ProgressHUD.showLoadingMessage(getActivity(),"正在加载数据...",false);
			ApiModule.apiService().requestNeedData("order/items", Global.CUSTOM, Global.ANDROID, "1.0",Global.token, Global.city_id, data, new Callback<JHRepo>() {
				@Override
				public void success(JHRepo jhRepo, Response response) {
					// Keeps the cookie string of the first successful response and never replaces
					// it.
					if(WaiMaiApplication.cookieStore == null)
						WaiMaiApplication.cookieStore = Utils.getCookieString(response);
					Log.e("++++error++++", "" + jhRepo.error);
					ProgressHUD.dismiss();
					if (jhRepo.error.equals("0")) {
						itemCount = jhRepo.data.items.size();
						if(isRefresh){
							items.clear();
						}
						if(network){
							listview.setVisibility(View.VISIBLE);
							no_network.setVisibility(View.GONE);
						}
						if(isFirst){
							if(itemCount == 0){
								nomsgLl.setVisibility(View.VISIBLE);
								mNOMsgPicIv.setImageResource(R.mipmap.none_order);
								mNoMsgTxtTv.setText("居然还没有新订单");
								mNoMsgTipsTv.setText("叫外卖，就找我");
								mCmmitBtn.setText("去逛逛");
								listview.setVisibility(View.GONE);
							}
						}
						if(itemCount > 0){
							// Orders have come, so a panel an earlier load left gives way to the list.
							nomsgLl.setVisibility(View.GONE);
							no_network.setVisibility(View.GONE);
							listview.setVisibility(View.VISIBLE);
						}
						for(int i=0; i<itemCount; i++){
							isFirst = false;
							items.add(jhRepo.data.items.get(i));
						}
						// A page with a count other than Global.PAGESIZE is taken as the last one,
						// so pull-up is turned off. For example, 3 orders arriving when
						// Global.PAGESIZE is larger ends paging.
						if(itemCount != Global.PAGESIZE)
							listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						// The adapter always receives the whole accumulated list, not just the new
						// page.
						orderAdapter.setDatas(items);
						orderAdapter.notifyDataSetChanged();
						listview.onRefreshComplete();
					}else{
						if(isFirst){
							nomsgLl.setVisibility(View.VISIBLE);
							mNOMsgPicIv.setImageResource(R.mipmap.none_order);
							mNoMsgTxtTv.setText("居然还没有新订单");
							mNoMsgTipsTv.setText("叫外卖，就找我");
							mCmmitBtn.setText("去逛逛");
							listview.setVisibility(View.GONE);
						}else{
							// Once an order has been shown, an error answer keeps the current list
							// and only shows this message.
							ProgressHUD.showErrorMessage(getActivity(), "加载数据失败");
						}
						listview.onRefreshComplete();
					}
				}
				@Override
				public void failure(RetrofitError error) {
					Log.e("++++RetrofitError++++", "" + error);
					ProgressHUD.dismiss();
					listview.onRefreshComplete();
					// A failure hides the list whatever was loaded before; the retry text is the
					// way back.
					listview.setVisibility(View.GONE);
					no_network.setVisibility(View.VISIBLE);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fresh:
			// Restarts from page 1 with network true, so a success hides the no-network panel
			// again.
			pageNum = 1;
			requestOrder(pageNum,true,true);
			break;
		case R.id.nomsg_commitbtn: //去逛逛
			// Opens the main screen, where the user can place a new order.
			Intent i = new Intent();
			i.setClass(getActivity(), MainActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}
}
