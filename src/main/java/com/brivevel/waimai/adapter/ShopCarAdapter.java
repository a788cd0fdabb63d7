/*
 * Shows each shopping-cart row with its dish name, price and count, and lets the user change the
 * count with minus and plus buttons. Each row position is mapped through mSectionList and mPosList
 * to a section of Global.list and a dish in that section's orderList. Both lists must be set
 * before the list is drawn and must cover every position counted from Global.mShopCarList. Each
 * accepted click updates the dish, the adapter's own count and total, and the shared Global
 * counters, then redraws the list and reports the new count and total to the OnOrderListener given
 * to the constructor.
 */
package com.brivevel.waimai.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevel.waimai.R;
import com.renvoria.waimai.utils.Global;

import java.util.List;

public class ShopCarAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Dish index within the section's orderList for each cart row, read at the same position as
	 * mSectionList.
	 */
	List<Integer> mPosList;
	/**
	 * Section index into Global.list for each cart row.
	 */
	List<Integer> mSectionList;
	/**
	 * Running item count for the cart, seeded by setNumber and moved by one on each accepted minus
	 * or plus click.
	 */
	int number;
	/**
	 * Running cart total, seeded by setTotalprice and rounded to cents after each accepted click.
	 */
	float totalprice;
	
	private Context context;
	
	public ShopCarAdapter(Context context,OnOrderListener orderListener) {
		this.context = context;
		this.orderListener=orderListener;
		mInflater = LayoutInflater.from(context);
	}
	
	//点+ - 时的监听器
	public interface OnOrderListener{
		/**
		 * Called after every accepted minus or plus click with the adapter's updated count and
		 * total, so the listener passed to the constructor must be non-null.
		 */
		void orderTips(int number,float totalprice);
	}
	
	public OnOrderListener orderListener;
	
	public void setTotalprice(float totalprice) {
		this.totalprice = totalprice;
	}
	

	public void setNumber(int number) {
		this.number = number;
	}

	public void setSectionList(List<Integer> list){
		this.mSectionList=list;
	}

	public void setPosList(List<Integer> list){
		this.mPosList=list;
	}

	@Override
	public int getCount() {
		// The row count comes from Global.mShopCarList, not from mSectionList or mPosList.
		return Global.mShopCarList==null ? 0 :Global.mShopCarList.size();
	}

	@Override
	public Object getItem(int position) {
		return Global.mShopCarList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.adapter_shop_car, null);
			holder.mDishesNameTv=(TextView) convertView.findViewById(R.id.shop_dishes);
			holder.mDishesPrice=(TextView) convertView.findViewById(R.id.shop_dishes_price);
			holder.mDishesNum=(TextView) convertView.findViewById(R.id.shop_dishes_number);
			holder.mDishesSub=(ImageView) convertView.findViewById(R.id.shop_dishes_sub);
			holder.mDishesAdd=(ImageView) convertView.findViewById(R.id.shop_dishes_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Resolves the dish as Global.list[mSectionList[position]].orderList[mPosList[position]];
		// every line below repeats the same lookup.
		holder.mDishesNameTv.setText(Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).title);
		holder.mDishesPrice.setText("¥"+Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).price);
		holder.mDishesNum.setText(""+Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number);
		holder.mDishesSub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A dish already at zero cannot be reduced, so the click only shows a toast and
				// changes nothing.
				if (Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number 
						== 0) {
					Toast.makeText(context, "不能再减啦", Toast.LENGTH_SHORT).show();
				}else{
					//总数对应减1
					number--;
					Global.number--;
					//点-减型数量减一
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number--;
					// The dish's totalprice is reset to one unit, price plus package_price,
					// rounded to cents; for example, 12.5 + 1 gives 13.5, and that unit is what
					// gets subtracted below.
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice = 
							Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).price + Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).package_price;
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice = Math.round(Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice * 100) /100f;

					//总价格
					totalprice=totalprice-Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice;
					// Rounds the new total to two decimals: a total of 40.0 minus a unit of 13.5
					// becomes 26.5, which is also copied into Global.totalprice.
					totalprice = Math.round(totalprice * 100) /100f;
					Global.totalprice=totalprice;

					notifyDataSetChanged();  //重新需改数据集

					// Checked again after the decrement so the toast also appears when this click
					// brings the dish down to zero.
					if (Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number ==0) {
						Log.e("+++++++++++++", "position==="+position);
						Toast.makeText(context, "不能再减啦", Toast.LENGTH_SHORT).show();
					}
					// Called last, so the listener sees a count and total that are already saved
					// in Global.
					orderListener.orderTips(number, totalprice);
				}
			}
		});

		holder.mDishesAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Counts are capped at 99 per dish, and at the cap the click only shows a toast.
				if (Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number 
						== 99) {
					Toast.makeText(context, "不能再加啦", Toast.LENGTH_SHORT).show();
				}else{
					//总数对应加1
					number++;
					Global.number++;
					//点+,所在行数量+1
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number++;
					
					//点击+，价格自动增加
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice = 
							Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).price + Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).package_price;
					// One unit, price plus package_price rounded to cents, is what gets added to
					// the total below.
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice = Math.round(Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice * 100) /100f;
					
					//总价格
					totalprice=totalprice+Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice;
					// Uses the same two-decimal rounding as the minus path, so 26.5 + 13.5 gives
					// 40.0.
					totalprice = Math.round(totalprice * 100) /100f;
					Global.totalprice=totalprice;
					
					notifyDataSetChanged();  //重新需改数据集
					orderListener.orderTips(number, totalprice);

				}
			}
		});
		
		return convertView;
	}

	/**
	 * Caches the row's views on the recycled convertView so findViewById runs only when a row is
	 * first inflated.
	 */
	private final class ViewHolder {
		private TextView mDishesNameTv;   //菜名
		private TextView mDishesPrice;     //价格
		private TextView mDishesNum;    //数量
		private ImageView mDishesSub;   //减号
		private ImageView mDishesAdd;   //加号
	}

}
