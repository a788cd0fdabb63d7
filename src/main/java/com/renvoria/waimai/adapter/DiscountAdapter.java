package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;

/**
 * The discount filters of the shop list's screen panel, as check boxes: row 0 "新用户优惠" (shops
 * with a first-order discount: isYuihui, Global.youhuiChecked, Global.shop.youhui_first) and row 1
 * "下单立减" (shops with an order discount: isSub, Global.subChecked, Global.shop.youhui_order).
 * The ticks stay in Global for the panel's next opening; the filter values are 1 ticked, 0 not.
 */
public class DiscountAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] infos;
	public boolean isSub;
	public boolean isYuihui;

	public DiscountAdapter(Context context, String[] infos) {
		mInflater = LayoutInflater.from(context);
		this.infos = infos;
	}

	@Override
	public int getCount() {
		return infos.length;
	}

	@Override
	public Object getItem(int position) {
		return infos[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_drop_list, null);
		}
		((TextView) convertView.findViewById(R.id.drop_item_title)).setText(infos[position]);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.drop_item_check);
		check.setVisibility(View.VISIBLE);
		check.setChecked(position == 0 ? isYuihui : isSub);
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean on = ((CheckBox) v).isChecked();
				if (position == 0) {
					isYuihui = on;
					Global.youhuiChecked = on;
					Global.shop.youhui_first = on ? 1 : 0;
				} else {
					isSub = on;
					Global.subChecked = on;
					Global.shop.youhui_order = on ? 1 : 0;
				}
			}
		});
		return convertView;
	}
}
