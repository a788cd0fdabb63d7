package com.renvoria.waimai.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.ShopEvaluationAdapter;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.widget.ListViewForScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows one shop's reviews, given the shop id and its praise rate as a string (kept in the
 * arguments too, for the page that the system recreates). Pulling up at the bottom loads further
 * pages.
 */
@SuppressLint("ValidFragment")
public class ShopEvaluationFragment extends Fragment{
	TextView mPercentTv,mTipsTv;
	RatingBar mServerRb,mFoodRb;
	ListViewForScrollView mEvaluationLv;
	ShopEvaluationAdapter shopEvaluationAdapter;
	int shop_id;
	String praise;//好评率
	List<Data> items = new ArrayList<Data>();
	PullToRefreshScrollView scrollView;
	public ShopEvaluationFragment(int shop_id, String praise) {
		super();
		this.shop_id = shop_id;
		this.praise = praise;
		Bundle args = new Bundle();
		args.putInt("shop_id", shop_id);
		args.putString("praise", praise);
		setArguments(args);
	}

	/**
	 * The system recreates the page with this one; initView reads shop_id and praise back.
	 */
	public ShopEvaluationFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_evaluation, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mPercentTv = (TextView) view.findViewById(R.id.evaluation_percent);
		mServerRb = (RatingBar) view.findViewById(R.id.evaluation_ratingbar_fw);
		mFoodRb = (RatingBar) view.findViewById(R.id.evaluation_ratingbar_kw);
		mEvaluationLv = (ListViewForScrollView) view.findViewById(R.id.evaluation_lv);
		mTipsTv = (TextView) view.findViewById(R.id.evaluation_tips);

		scrollView = (PullToRefreshScrollView) view.findViewById(R.id.evalution_scroll);
		shop_id = getArguments().getInt("shop_id");
		praise = getArguments().getString("praise");

		// praise is read as a fraction and shown as a whole percent, so "0.873" becomes 87.3,
		// rounds to 87, and shows as "87.0%". A null or non-numeric praise throws here.
		float praiseNum = Float.parseFloat(praise);
		praiseNum = (float)Math.round(praiseNum*100);
		mPercentTv.setText(praiseNum+"%");
		mTipsTv.setText("共有"+Global.comments+"人评价");
		mServerRb.setRating(Global.score_fuwu);
		mFoodRb.setRating(Global.score_kouwei);
		scrollView.scrollTo(0,0);
		// Only a pull at the bottom is active, so the empty pull-down handler below is never
		// reached.
		scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Each pull-up asks for the next page. Results are appended, and earlier pages
				// stay in the list.
				pageNum++;
				requestEva(pageNum);
			}
		});
		shopEvaluationAdapter = new ShopEvaluationAdapter(getActivity());
		mEvaluationLv.setAdapter(shopEvaluationAdapter);
		// A view made again starts again from page 1.
		items.clear();
		pageNum = 1;
		requestEva(pageNum);
	}

	/**
	 * Set to 1 for the request made in initView, increased by each pull-up, and put back when
	 * that page does not come.
	 */
	int pageNum = 1;
	int itemCount;
	private void requestEva(int pageNum){
		try {
			JSONObject obj = new JSONObject();
			obj.put("shop_id",shop_id);
			obj.put("page",pageNum);
			String str = obj.toString();
			ApiModule.apiService().requestNeedData("shop/comment", Global.CUSTOM, Global.ANDROID, "1.0",Global.token, Global.city_id, str, new Callback<JHRepo>() {
				@Override
				public void success(JHRepo jhRepo, Response response) {
					if(jhRepo.error.equals("0")){
						// items is cleared only when the view is made, so the adapter receives every
						// page loaded since, in request order.
						itemCount = jhRepo.data.items.size();
						for(int i=0; i<itemCount; i++){
							items.add(jhRepo.data.items.get(i));
						}
						Log.e("++++j+++",""+itemCount);
						shopEvaluationAdapter.setItems(items);
						shopEvaluationAdapter.notifyDataSetChanged();
						// Ends the pull-up spinner, as an error answer or a failure does.
						scrollView.onRefreshComplete();
					}else{
						ShopEvaluationFragment.this.pageNum--;
						scrollView.onRefreshComplete();
						Toast.makeText(scrollView.getContext(), jhRepo.message, Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void failure(RetrofitError error) {
					ShopEvaluationFragment.this.pageNum--;
					scrollView.onRefreshComplete();
					Toast.makeText(scrollView.getContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
