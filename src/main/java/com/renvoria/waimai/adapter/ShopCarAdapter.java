/*
 * Lists cart lines and lets the user raise or lower each line's quantity. Row i reads item
 * `Global.list[mSectionList[i]].orderList[mPosList[i]]`, while the row count comes from
 * `Global.mShopCarList`, so the two index lists must line up with that list. Plus and minus keep
 * the item count between 0 and 99. They change this adapter's `number` and `Global.number`, and
 * set the item's `totalprice` to one unit's price plus packaging. They then move the running total
 * by that amount, copy it to `Global.totalprice`, refresh, and report through `orderListener`.
 * `setNumber` and `setTotalprice` must seed the running values first.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.utils.Global;

import java.util.List;

public class ShopCarAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Units in the cart as tracked here, seeded by `setNumber`; reported to the listener but kept
	 * apart from `Global.number`, which is stepped alongside it.
	 */
	int number;
	/**
	 * Running cart price, rounded to two decimals after each change and mirrored into
	 * `Global.totalprice`.
	 */
	float totalprice;
	/**
	 * Parallel to `mPosList`: entry i gives the section index in `Global.list` for row i.
	 */
	List<Integer> mSectionList;
	/**
	 * Entry i gives the item index inside that section's `orderList` for row i.
	 */
	List<Integer> mPosList;

	private Context context;

	public interface OnOrderListener {
		void orderTips(int number, float totalPrice);

	}

	/**
	 * Called after every successful plus or minus with the new unit count and total; must be set
	 * before a tap.
	 */
	public OnOrderListener orderListener;

	public ShopCarAdapter(Context context, OnOrderListener orderListener) {
		this.context = context;
		this.orderListener = orderListener;
		mInflater = LayoutInflater.from(context);

	}

	public void setTotalprice(float totalprice) {
		this.totalprice = totalprice;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setSectionList(List<Integer> sectionList) {
		this.mSectionList = sectionList;
	}

	public void setPosList(List<Integer> posList) {
		this.mPosList = posList;
	}

	@Override
	public int getCount() {

		return Global.mShopCarList == null ? 0 : Global.mShopCarList.size();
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
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.adapter_shop_car, null);
			holder.mDishesNameTv = (TextView) convertView.findViewById(R.id.shop_dishes);
			holder.mDishesPrice = (TextView) convertView.findViewById(R.id.shop_dishes_price);
			holder.mDishesNum = (TextView) convertView.findViewById(R.id.shop_dishes_number);
			holder.mDishesSub = (ImageView) convertView.findViewById(R.id.shop_dishes_sub);
			holder.mDishesAdd = (ImageView) convertView.findViewById(R.id.shop_dishes_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each row resolves its item through both index lists.
		holder.mDishesNameTv.setText(Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).title);
		holder.mDishesPrice.setText("¥"+Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).price);
		holder.mDishesNum.setText(""+Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number);
		
		holder.mDishesSub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A count of 0 blocks the decrement, so the item count never goes below 0.
				if (Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number == 0) {
					Toast.makeText(context, "不能再减啦", Toast.LENGTH_SHORT).show();
				} else {
					number--;

					Global.number--;
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number--;
					
					// The item's `totalprice` becomes one unit's price plus its packaging price,
					// not times the count, because it is the amount a single tap removes.
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice = Global.list.get(mSectionList
							.get(position)).orderList.get(mPosList.get(position)).price
							+ Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).package_price;
					
					// Rounds to cents: 12.345 × 100 = 1234.5, which rounds to 1235 and gives
					// 12.35.
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice = Math.round(Global.list.get(mSectionList
							.get(position)).orderList.get(mPosList.get(position)).totalprice * 100) / 100f;
					
					
					// Example: a total of 30.0 with unit 12.5 and packaging 1.0 drops by 13.5 to
					// 16.5.
					totalprice = totalprice - Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice;
					totalprice = Math.round(totalprice * 100) / 100f;

					Global.totalprice = totalprice;
					notifyDataSetChanged();
					
					// When this tap brings the item to 0 the same notice is shown at once; the row
					// stays listed.
					if (Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number == 0) {
						Log.e("+++++++++++++", "position===" + position);
						Toast.makeText(context, "不能再减啦", Toast.LENGTH_SHORT).show();
					}
					
					orderListener.orderTips(number, totalprice);
				}
			}
		});

		holder.mDishesAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 99 is the upper bound per item, so a tap at 99 changes nothing.
				if (Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number == 99) {
					Toast.makeText(context, "不能再加啦", Toast.LENGTH_SHORT).show();
				} else {
					number++;
					Global.number++;
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).number++;
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice = Global.list.get(mSectionList
							.get(position)).orderList.get(mPosList.get(position)).price
							+ Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).package_price;
					
					Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice = Math.round(Global.list.get(mSectionList
							.get(position)).orderList.get(mPosList.get(position)).totalprice * 100) / 100f;

					
					// The running total rises by one unit plus packaging, then is rounded to cents
					// as in the minus path.
					totalprice = totalprice + Global.list.get(mSectionList.get(position)).orderList.get(mPosList.get(position)).totalprice;
					totalprice = Math.round(totalprice * 100) / 100f;

					Global.totalprice = totalprice;
					notifyDataSetChanged();
					orderListener.orderTips(number, totalprice);
				}
			}
		});

		return convertView;
	}

	private final class ViewHolder {
		private TextView mDishesNameTv;
		private TextView mDishesPrice;
		private TextView mDishesNum;
		private ImageView mDishesSub;
		private ImageView mDishesAdd;

	}
}
