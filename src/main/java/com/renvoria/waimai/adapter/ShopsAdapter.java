/*
 * Binds a list of shop Data records to list rows. Each row shows the shop's name, minimum order
 * amount, delivery fee, sales count, distance, logo and rating, plus up to three promotion lines.
 * setDatas replaces the list and appendDatas adds a page to it, both refreshing the view, while
 * getCount, getItem and getView read the current list by position. getView reuses rows through a
 * ViewHolder kept in the view tag. The fields myRange, payHidden, firstHidden and subHidden are
 * overwritten during each bind and read later in the same call.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class ShopsAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Written and read within a single getView call; between calls it holds the distance of
	 * whichever row was bound last.
	 */
	double myRange;
	List<Data> items;
	/**
	 * Set by each getView for the row being bound and combined at its end to decide the divider;
	 * their values mean nothing between calls.
	 */
	boolean payHidden = false;
	boolean firstHidden = false;
	boolean subHidden = false;

	public ShopsAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the list by reference; passing null makes getCount report no rows.
	 */
	public void setDatas(List<Data> datas) {
		items = datas;
		notifyDataSetChanged();
	}

	public void appendDatas(List<Data> datas) {
		// An empty page leaves the list unchanged and shows a short toast saying there is no more
		// data. Otherwise the items are added to the end of the list given to setDatas, so that
		// list must exist first and the caller's own list object grows.
		if (datas.size() == 0) {
			Toast.makeText(context, "没有更多数据了", Toast.LENGTH_SHORT).show();
		} else {
			items.addAll(datas);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.home_goods, null);
			holder.mShopNameTv = (TextView) convertView
					.findViewById(R.id.home_shop_name);
			holder.mSendPriceTv = (TextView) convertView
					.findViewById(R.id.home_send_price);
			holder.mDistributionPriceTv = (TextView) convertView
					.findViewById(R.id.home_distribution_price);// 配送价格
			holder.mSoldTv = (TextView) convertView.findViewById(R.id.home_sold);// 已售
			holder.mDistanceTv = (TextView) convertView
					.findViewById(R.id.home_distance);// 距离
			holder.mShopPicIv = (ImageView) convertView
					.findViewById(R.id.home_shop_pic);// 图片
			holder.mEvaRb = (RatingBar) convertView
					.findViewById(R.id.home_ratingbar);// 评分
			holder.mFirstLl = (LinearLayout) convertView
					.findViewById(R.id.home_first_ll);
			holder.mSubLl = (LinearLayout) convertView
					.findViewById(R.id.home_sub_ll);
			holder.mPayLl = (LinearLayout) convertView
					.findViewById(R.id.home_pay_ll);
			holder.mFirstTv = (TextView) convertView
					.findViewById(R.id.home_first_txt);
			holder.mSubTv = (TextView) convertView
					.findViewById(R.id.home_sub_txt);
			holder.mLineView = convertView
					.findViewById(R.id.home_line);
			holder.mPei = (TextView)convertView.findViewById(R.id.pei);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 商家名称
		holder.mShopNameTv.setText(items.get(position).title);
		// 起送价格
		holder.mSendPriceTv.setText("¥" + items.get(position).min_amount);
		// 配送价格
		if(items.get(position).pei_amount.equals("0.00")){
			holder.mDistributionPriceTv.setVisibility(View.GONE);
			holder.mPei.setText("免配送费");
		}else{
			holder.mDistributionPriceTv.setVisibility(View.VISIBLE);
			holder.mPei.setText(R.string.shop_pei);
			holder.mDistributionPriceTv.setText("¥"
					+ items.get(position).pei_amount);
		}
		
		// 已售
		holder.mSoldTv.setText("已售" + items.get(position).orders + "份");
		// 距离
		if (Utils.isEmpty(items.get(position).lat + "")
				|| Utils.isEmpty(items.get(position).lng + "")) {
			holder.mDistanceTv.setVisibility(View.GONE);
		} else {
			// The distance is shown only when both coordinates are given. Both are parsed as doubles
			// and measured against Global.mylat/mylng.
			myRange = Utils.getDistance(
					Double.parseDouble(items.get(position).lat),
					Double.parseDouble(items.get(position).lng), Global.mylat,
					Global.mylng);
			holder.mDistanceTv.setVisibility(View.VISIBLE);
			// Utils.trans turns the computed distance into the text shown in the row.
			holder.mDistanceTv.setText(Utils.trans(myRange));
		}
		// 图片
		Utils.displayImage("http://www.takeout.example/attachs/" + items.get(position).logo,
				holder.mShopPicIv);
		// 评分
		holder.mEvaRb.setRating(items.get(position).score);

		// 在线支付
		if (items.get(position).online_pay == 0) {
			holder.mPayLl.setVisibility(View.GONE);
			payHidden = true;
		} else {
			holder.mPayLl.setVisibility(View.VISIBLE);
			payHidden = false;
		}
		// 首单立减
		if (items.get(position).first_amount == 0) {
			holder.mFirstLl.setVisibility(View.GONE);
			firstHidden = true;
		} else {
			holder.mFirstLl.setVisibility(View.VISIBLE);
			firstHidden = false;
			holder.mFirstTv.setText("新用户首次下单立减"
					+ items.get(position).first_amount + "元");
		}
		// 满减优惠
		if (Utils.isEmpty(items.get(position).youhui_title)) {
			holder.mSubLl.setVisibility(View.GONE);
			subHidden = true;
		} else {
			holder.mSubLl.setVisibility(View.VISIBLE);
			subHidden = false;
			holder.mSubTv.setText(items.get(position).youhui_title);
		}
		//分割线
		if(firstHidden && subHidden && payHidden){
			holder.mLineView.setVisibility(View.GONE);
		}else{
			holder.mLineView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Caches one row's child views so findViewById runs only when the row is first inflated; every
	 * field is set on each bind except the layouts' own content.
	 */
	private final class ViewHolder {
		// 商家名称
		private TextView mShopNameTv;
		// 商家图片
		private ImageView mShopPicIv;
		// 起送价格
		private TextView mSendPriceTv;
		// 距离
		private TextView mDistanceTv;
		// 已售
		private TextView mSoldTv;
		// 配送价格
		private TextView mDistributionPriceTv;
		// 评分
		private RatingBar mEvaRb;
		private LinearLayout mFirstLl;
		private LinearLayout mSubLl;
		private LinearLayout mPayLl;
		private TextView mFirstTv;
		private TextView mSubTv;
		//分割线
		private View mLineView;
		//配送费
		private TextView mPei;

	}
}
