/*
 * Builds the list of shops with name, minimum order, delivery fee, orders sold, distance from the
 * user, logo, rating and up to three promotion rows. setDatas replaces the data and appendDatas
 * adds a further page, and both redraw the list. Each getView call sets the visibility of the
 * distance, fee, promotion rows and divider. That way a recycled row keeps nothing from the shop
 * it showed before.
 */
package com.brivevel.waimai.adapter;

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

import com.brivevel.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class ShopsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * These three flags and myRange are scratch values overwritten on each getView call, and they
	 * only mean something within that call.
	 */
	boolean payHidden=false;
	boolean firstHidden=false;
	boolean subHidden=false;
	
	//商铺数据集合
	List<Data> items;
	//我当前位置和 店的距离
	double myRange;
	
	private Context context;
	
	public ShopsAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}
	
	
	@Override
	public int getCount() {
		return items==null ? 0 :items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	//刷新
	//设置数据集合
	public void setDatas(List<Data> datas) {
		// Stores the caller's list itself, without copying, then redraws.
		items = datas;
		notifyDataSetChanged();
	}

	//添加数据，动态添加
	public void appendDatas(List<Data> datas){
		//如果没下一页了，给出提示
		if (datas.size()==0) {
			// An empty page only shows a toast and leaves items unchanged.
			Toast.makeText(context, "没有更多数据了", Toast.LENGTH_SHORT).show();
		} else {
			// Requires setDatas to have run first with a list that supports addAll; because that
			// list is the caller's own object, the caller's list grows too.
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
			holder.mShopNameTv=(TextView) convertView.findViewById(R.id.home_shop_name);
			holder.mSendPriceTv=(TextView) convertView.findViewById(R.id.home_send_price);
			holder.mDistributionPriceTv=(TextView) convertView.findViewById(R.id.home_distribution_price);
			holder.mSoldTv=(TextView) convertView.findViewById(R.id.home_sold);
			holder.mDistanceTv=(TextView) convertView.findViewById(R.id.home_distance);
			holder.mShopPicIv=(ImageView) convertView.findViewById(R.id.home_shop_pic);
			holder.mEvaRb=(RatingBar) convertView.findViewById(R.id.home_ratingbar);
			holder.mFirstLl=(LinearLayout) convertView.findViewById(R.id.home_first_ll);
			holder.mSubLl=(LinearLayout) convertView.findViewById(R.id.home_sub_ll);
			holder.mPayLl=(LinearLayout) convertView.findViewById(R.id.home_pay_ll);
			holder.mFirstTv=(TextView) convertView.findViewById(R.id.home_first_txt);
			holder.mSubTv=(TextView) convertView.findViewById(R.id.home_sub_txt);
			holder.mLineView=convertView.findViewById(R.id.home_line);
			holder.mPei=(TextView) convertView.findViewById(R.id.pei);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mShopNameTv.setText(items.get(position).title);
		holder.mSendPriceTv.setText("¥"+items.get(position).min_amount);
		
		// The fee is compared as text, so only the exact string "0.00" counts as free delivery; in
		// that case the fee amount is hidden and the label changes.
		if (items.get(position).pei_amount.equals("0.00")) {
			holder.mDistributionPriceTv.setVisibility(View.GONE);
			holder.mPei.setText("免配送费");
		} else {
			holder.mDistributionPriceTv.setVisibility(View.VISIBLE);
			holder.mPei.setText(R.string.shop_pei);
			holder.mDistributionPriceTv.setText("¥"+items.get(position).pei_amount);
		}
		
		holder.mSoldTv.setText("已售"+items.get(position).orders+"份");
		//判断是否获取到经纬度
		if (Utils.isEmpty(items.get(position).lat+"") || Utils.isEmpty(items.get(position).lng+"")) {
			// If either coordinate is empty text, the distance is hidden.
			holder.mDistanceTv.setVisibility(View.GONE);
		} else {
			//全局定位时候，获取到经纬度，我位置
			myRange = Utils.getDistance(Double.parseDouble(items.get(position).lat), Double.parseDouble(items.get(position).lng),
					Global.mylat, Global.mylng);
			// The shop's coordinates were parsed as doubles and measured against Global.mylat and
			// Global.mylng by Utils.getDistance, and Utils.trans turns the result into the
			// displayed text.
			holder.mDistanceTv.setVisibility(View.VISIBLE);
			holder.mDistanceTv.setText(Utils.trans(myRange));
		}
		
		//展示图片
		Utils.displayImage("http://cdn.example/attachs/"+items.get(position).logo, holder.mShopPicIv);
		holder.mEvaRb.setRating(items.get(position).score);
		
		// An online_pay value of 0 hides the online-payment row.
		if (items.get(position).online_pay==0) {
			holder.mPayLl.setVisibility(View.GONE);
			payHidden=true;
		} else {
			holder.mPayLl.setVisibility(View.VISIBLE);
			payHidden=false;
		}
		
		// This is an exact comparison, so only a first_amount of zero hides the new-user discount
		// row; a value such as 5.0 shows the amount in the text.
		if (items.get(position).first_amount==0.00) {
			holder.mFirstLl.setVisibility(View.GONE);
			firstHidden=true;
		} else {
			holder.mFirstLl.setVisibility(View.VISIBLE);
			firstHidden=false;
			holder.mFirstTv.setText("新用户首次下单立减"+items.get(position).first_amount+"元");
		}
		
		// An empty youhui_title hides the discount row.
		if (Utils.isEmpty(items.get(position).youhui_title)) {
			holder.mSubLl.setVisibility(View.GONE);
			subHidden=true;
		} else {
			holder.mSubLl.setVisibility(View.VISIBLE);
			subHidden=false;
			holder.mSubTv.setText(items.get(position).youhui_title);
		}
		
		//判断只要有一个活动就显示分割线
		if (firstHidden==true && subHidden==true && payHidden==true) {
			// The divider is hidden only when all three promotion rows are hidden, so a shop
			// offering only online payment still shows it.
			holder.mLineView.setVisibility(View.GONE);
		} else {
			holder.mLineView.setVisibility(View.VISIBLE);
		}
		
		
		return convertView;
	}


	/**
	 * Holds the row's views so recycled rows skip the findViewById lookups.
	 */
	private final class ViewHolder {
		
		private TextView mShopNameTv; //品牌名
		private TextView mSendPriceTv;//起送价
		private TextView mDistributionPriceTv;//配送费
		private TextView mSoldTv;//已售份数
		private TextView mDistanceTv;   //距离
		private ImageView mShopPicIv;//商铺图片
		private RatingBar mEvaRb;//评分
		private LinearLayout mFirstLl;
		private LinearLayout mSubLl;
		private LinearLayout mPayLl;
		private TextView mFirstTv;
		private TextView mSubTv;
		private View mLineView;
		private TextView mPei;
		
	}
}
