/*
 * Shows one shop's details from the "shop/detail" request and lets the user follow or unfollow the
 * shop. onCreateView inflates the layout, and initView finds the views, reads shop_id back from
 * the arguments and starts the detail request. A successful detail answer fills the texts, the
 * rating, the follow label and the discount list. onClick handles two views: the follow button,
 * which sends "member/collect/add" or "member/collect/cancel" by its current label or opens login
 * when no one is logged in, and the address row, which opens the map screen. All three requests
 * send only shop_id as a JSON string, with the token and city_id from Global.
 */
package com.renvoria.waimai.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.ShopMapActivity;
import com.renvoria.waimai.adapter.ShopDiscountAdapter;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.DetailInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.widget.ListViewForScrollView;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 商家信息页
 */
@SuppressLint("ValidFragment")
public class ShopMerchantFragment extends Fragment implements View.OnClickListener{
	ListViewForScrollView mListView;
	Button mAttentionBtn;
	ImageView mPicIv;
	RatingBar mEvaluationRb;
	ShopDiscountAdapter discountAdapter;
	/**
	 * Both arrays hold two entries and are handed to the discount adapter each time a detail
	 * answer succeeds.
	 */
	String[] infos = {"新用户首次下单立减15元","在线支付"};
	int[] imags = {R.mipmap.icon_first_order,R.mipmap.icon_pay_order};
	TextView mNameTv,mSendPriceTv,mDeliveryTv,mDistributionTv,mNoticeTv,mMsgTv,mOpenTimeTv;//商家名称,起送价,送餐时间,配送费,提示信息,商家地址,营业时间:
	LinearLayout mLocationLv; //地址
	/**
	 * Starts empty and is replaced by the server's detail on a successful answer; nothing in this
	 * class reads it before then.
	 */
	DetailInfo detail = new DetailInfo();
	ScrollView scrollView;

	/**
	 * The system recreates the fragment with this constructor; shop_id then comes back from the
	 * arguments that the other constructor puts.
	 */
	public ShopMerchantFragment() {
		super();
	}

	/**
	 * Puts shop_id into the arguments, where initView reads it back, so the value also reaches a
	 * fragment the system recreates with the no-argument constructor.
	 */
	public ShopMerchantFragment(int shop_id) {
		super();
		this.shop_id = shop_id;
		Bundle args = new Bundle();
		args.putInt("shop_id", shop_id);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_merchant, null);
		initView(view);
		return view;
	}

	/**
	 * Set by the constructor and again from the arguments in initView; it stays 0 when neither
	 * gives a value, and 0 is then what all three requests send.
	 */
	int shop_id;
	private void initView(View view) {
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		mPicIv = (ImageView) view.findViewById(R.id.merchant_pic);
		mNameTv = (TextView) view.findViewById(R.id.merchant_name);
		mEvaluationRb = (RatingBar) view.findViewById(R.id.evaluation_rb);
		mAttentionBtn = (Button) view.findViewById(R.id.merchant_attention);
		mSendPriceTv = (TextView) view.findViewById(R.id.merchant_send_price);
		mDeliveryTv = (TextView) view.findViewById(R.id.merchant_delivery);
		mDistributionTv = (TextView) view.findViewById(R.id.merchant_distribution);
		mNoticeTv = (TextView) view.findViewById(R.id.merchant_notice);
		mListView = (ListViewForScrollView) view.findViewById(R.id.merchant_listview);
		mMsgTv = (TextView) view.findViewById(R.id.merchant_msg);
		mLocationLv = (LinearLayout) view.findViewById(R.id.merchant_location_ll);
		mOpenTimeTv = (TextView) view.findViewById(R.id.merchant_opentime);

		scrollView.scrollTo(0,0);
		mAttentionBtn.setOnClickListener(this);
		mLocationLv.setOnClickListener(this);
		// The arguments are absent only when the no-argument constructor ran without setArguments;
		// shop_id then keeps its current value.
		if (getArguments() != null) {
			shop_id = getArguments().getInt("shop_id");
		}

		// Runs only after every view is found, because the success callback writes into them.
		requestMerchant();
	}
	private void requestMerchant() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("shop_id",shop_id);
			String str = obj.toString();
			ApiModule.apiService().requestNeedData("shop/detail", Global.CUSTOM, Global.ANDROID, "1.0",Global.token, Global.city_id, str, new Callback<JHRepo>() {
				@Override
				public void success(JHRepo jhRepo, Response response) {
					// Only an error of "0" fills the views. Any other answer, like a network
					// failure, leaves the layout's defaults and shows no message.
					if(jhRepo.error.equals("0")){
						detail = jhRepo.data.detail;
						Utils.displayImage(detail.logo, mPicIv);
						mNameTv.setText(detail.title);
						// Guards the division below. For example, a score of 40 over 10 comments
						// gives a rating of 4, while 0 comments gives 0.
						if(detail.comments == 0){
							mEvaluationRb.setRating(0);
						}else{
							mEvaluationRb.setRating(detail.score/detail.comments);
						}

						mSendPriceTv.setText("¥"+detail.min_amount);
						mDeliveryTv.setText(detail.pei_time+"分钟");
						mDistributionTv.setText("¥"+detail.pei_amount);
						mNoticeTv.setText(detail.info);
						mMsgTv.setText("商家地址:"+detail.addr);
						mOpenTimeTv.setText("营业时间:"+detail.yy_stime+"-"+detail.yy_ltime);
						// Any label other than "添加关注" makes onClick send a cancel, so "已经关注" here
						// and "取消关注" after a follow both lead to unfollowing.
						if(detail.collect.equals("1")){
							mAttentionBtn.setText("已经关注");
						}else{
							mAttentionBtn.setText("添加关注");
						}
						// Built anew on each successful detail answer from the fixed text and
						// image arrays plus the server's youhui_title.
						discountAdapter = new ShopDiscountAdapter(mListView.getContext(),infos);
						discountAdapter.setImags(imags);
						discountAdapter.setYouhui(detail.youhui_title);
						mListView.setAdapter(discountAdapter);
					}
				}
				@Override
				public void failure(RetrofitError error) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.merchant_attention:
			if(AccountInfo.getInstance().isLogin()){
				// The label is the only record of follow state, so it must match exactly what
				// requestMerchant and the two collect callbacks set.
				if(mAttentionBtn.getText().equals("添加关注")){
					requestAddCollect();
				}else{
					requestCancleCollect();
				}
			}else{
				Intent i = new Intent(getActivity(), LoginActivity.class);
				startActivity(i);
			}
			break;
		case R.id.merchant_location_ll:
			// Opens the map screen with no extras.
			Intent intent = new Intent();
			intent.setClass(getActivity(), ShopMapActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	//取消关注
	private void requestCancleCollect(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("shop_id",shop_id);
			String str = obj.toString();
			ApiModule.apiService().requestNeedData("member/collect/cancel", Global.CUSTOM, Global.ANDROID, "1.0",Global.token, Global.city_id, str, new Callback<JHRepo>() {
				@Override
				public void success(JHRepo jhRepo, Response response) {
					if(jhRepo.error.equals("0")){
						// A success flips the label back so the next click follows again; an error
						// answer keeps the label, and a network failure does nothing at all.
						mAttentionBtn.setText("添加关注");
						Toast.makeText(mAttentionBtn.getContext(), "取消关注成功！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mAttentionBtn.getContext(), "取消关注失败!", Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void failure(RetrofitError error) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//添加关注
	private void requestAddCollect(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("shop_id",shop_id);
			String str = obj.toString();
			ApiModule.apiService().requestNeedData("member/collect/add", Global.CUSTOM, Global.ANDROID, "1.0",Global.token, Global.city_id, str, new Callback<JHRepo>() {
				@Override
				public void success(JHRepo jhRepo, Response response) {
					if(jhRepo.error.equals("0")){
						// This differs from the "已经关注" set after loading the detail, but any label
						// other than "添加关注" still leads to a cancel.
						mAttentionBtn.setText("取消关注");
						Toast.makeText(mAttentionBtn.getContext(), "关注成功!", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mAttentionBtn.getContext(), "关注失败!", Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void failure(RetrofitError error) {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
