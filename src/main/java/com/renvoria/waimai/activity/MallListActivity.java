/*
 * Shows a grid of mall products for one category, fetched page by page from the "mall/product"
 * endpoint. The shared items list feeds both the adapter and item taps. The category id comes from
 * the launching intent's "cate_id" extra and can be replaced by the result of PullDownActivity.
 * Pulling down reloads page 1 and clears the list, pulling up fetches the next page and appends
 * it, and a short page limits the grid to pull-down until the next reset. A failed load swaps the
 * grid for a no-network panel whose refresh text retries from page 1.
 */
package com.renvoria.waimai.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.MallListAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.DataInfos;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MallListActivity extends BaseActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{

	private Context mContext;
	private ImageView mListBack, mListMore;
	private PullToRefreshGridView mListGoods;
	private MallListAdapter mMallListAdater;
	private JHRepo mJHRepoCategory;
	/**
	 * The "10" default is overwritten in initView by the intent's "cate_id" extra, which is null
	 * when the extra is absent.
	 */
	private String mCateID = "10";
	private String mPage = "1000";
	/**
	 * Request code for PullDownActivity; onActivityResult acts on it only together with RESULT_OK
	 * and non-null data.
	 */
	private int REQUEST_CODE = 50;
	RelativeLayout no_network;
	TextView fresh;
	/**
	 * Size of the most recently loaded page, compared with Global.PAGESIZE to decide whether
	 * further pages can be pulled.
	 */
	int itemCount;
	/**
	 * One-based page last requested; set back to 1 on every pull-down, retry and category switch.
	 */
	int pageNum=1;
	/**
	 * Items shown in the grid; onItemClick indexes into it by position, so it has to match what
	 * the adapter holds.
	 */
	List<Data> items=new ArrayList<Data>();
	List<Data> switchItems=new ArrayList<Data>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_list);
		initView();
	}

	private void initView() {
		mContext = this;
		mListBack = (ImageView) findViewById(R.id.list_back);
		mListMore = (ImageView) findViewById(R.id.list_more);
		mListGoods = (PullToRefreshGridView) findViewById(R.id.mall_list_gv);
		mListBack.setOnClickListener(this);
		mListMore.setOnClickListener(this);
		no_network = (RelativeLayout) findViewById(R.id.no_network);
		fresh=(TextView) findViewById(R.id.fresh);
		fresh.setOnClickListener(this);
		no_network.setVisibility(View.GONE);
		

		mCateID = this.getIntent().getStringExtra("cate_id");
		
		updateGoods("mall/product", mCateID, ""+pageNum, true,false);
		mMallListAdater = new MallListAdapter(mContext);
		mListGoods.setAdapter(mMallListAdater);
		mListGoods.setOnItemClickListener(this);
		mListGoods.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(MallListActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						// Restores pull-up, which updateGoods turns off after a short page.
						mListGoods.setMode(PullToRefreshBase.Mode.BOTH);
						pageNum=1;
						updateGoods("mall/product", mCateID, ""+pageNum, true,false);
						
					}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				pageNum=pageNum+1;
				// isRefresh is false here, so the new page is appended to items instead of
				// replacing them.
				updateGoods("mall/product", mCateID, ""+pageNum, false,false);
				
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK&&data!=null) {
			mCateID=data.getStringExtra("cate_id");
			// A category change starts again from page 1 with both pull directions enabled, so
			// later pull-ups page through the new category.
			mListGoods.setMode(PullToRefreshBase.Mode.BOTH);
			pageNum=1;
			switchGoodsCategory("mall/product", data.getStringExtra("cate_id"),"1");
		}
	}

	/**
	 * Loads one page of a category and replaces the list with it; unlike updateGoods it shows no
	 * progress HUD, leaves itemCount and the pull mode untouched, and on failure only shows a
	 * toast.
	 */
	private void switchGoodsCategory(String api, String cateId,String mPage) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cate_id", cateId);
			obj.put("page", mPage);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token,
				Global.city_id, str, new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo, Response response) {

						// A null response is ignored; a non-"0" error shows the server message.
						if (jhRepo != null && jhRepo.error.equals("0")) {
							mJHRepoCategory = jhRepo;
							DataInfos data = jhRepo.data;
							switchItems = data.items;
							// keep the list used by item clicks in line with what is shown
							items.clear();
							items.addAll(switchItems);
							mMallListAdater.setItemsData(switchItems);
							mMallListAdater.notifyDataSetChanged();
						} else if (jhRepo != null) {
							Toast.makeText(mContext, jhRepo.message,
									Toast.LENGTH_LONG).show();
						}
					}
					@Override
					public void failure(RetrofitError error) {
						Toast.makeText(mContext, error.toString(),
								Toast.LENGTH_LONG).show();
					}
				});
	}


	/**
	 * 更新商品
	 */
	private void updateGoods(String api,String cateId,String page,final boolean isRefresh,final boolean network) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("cate_id", cateId);
			obj.put("page", page);
			ProgressHUD.showLoadingMessage(this,
					"正在加载数据...", false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token,
				Global.city_id, str, new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						if (jhRepo.error.equals("0")) {
						itemCount=jhRepo.data.items.size();
						// isRefresh is true for page-1 loads, so the list is rebuilt; otherwise
						// the page is added after the existing items.
						if (isRefresh ) {
							items.clear();
						}
							// network is true only for the retry text, which must bring the grid
							// back after a failure hid it.
							if (network) {
								mListGoods.setVisibility(View.VISIBLE);
								no_network.setVisibility(View.GONE);
								
							}
						for (int i = 0; i < itemCount; i++) {
							items.add(jhRepo.data.items.get(i));
										
						}
						
						// 不足一页时不再允许上拉加载
						if (itemCount!=Global.PAGESIZE) {
							mListGoods.setMode(PullToRefreshBase.Mode.PULL_FROM_START);	
						}
						mMallListAdater.setItemsData(items);

						mMallListAdater.notifyDataSetChanged();
						// The refresh animation is ended in both success branches and on failure.
						mListGoods.onRefreshComplete();
						}else {
							ProgressHUD.showErrorMessage(MallListActivity.this, "加载数据失败");
							mListGoods.onRefreshComplete();
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.dismiss();
						mListGoods.onRefreshComplete();
						// The fresh text inside the no-network panel retries page 1 with network
						// true, which reverses this swap.
						mListGoods.setVisibility(View.GONE);
						no_network.setVisibility(View.VISIBLE);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_more:
			Intent intent = new Intent(this, PullDownActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.list_back:
			finish();
			break;
			
		case R.id.fresh:
			pageNum=1;
			updateGoods("mall/product", mCateID, ""+pageNum, true,true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {		
		// Position maps straight into items, so this relies on items holding the same rows as the
		// adapter.
		Data data = items.get(position);
		Intent intent=new Intent(mContext, ProductDetailsActivity.class);
		Bundle bundle=new Bundle();
		bundle.putSerializable("data", data);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
