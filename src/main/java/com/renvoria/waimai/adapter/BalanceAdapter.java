/*
 * Binds each Data entry of BaseAdp's datas list to a three-text row. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvoria.waimai.BaseAdp;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Utils;

/**
 * Rows of the points log: what each change was for, its time and the points it added or took.
 */
public class BalanceAdapter extends BaseAdp {
	private LayoutInflater mInflater;

	public BalanceAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when none is recycled. Its three text views are looked up once
		// and kept in the tag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_balance_item, null);
			holder = new ViewHolder();
			holder.mIntro = (TextView) convertView.findViewById(R.id.balance_intro);
			holder.mTime = (TextView) convertView.findViewById(R.id.balance_time);
			holder.mNumber = (TextView) convertView.findViewById(R.id.balance_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Data item = datas.get(position);
		holder.mIntro.setText(item.intro);
		// dateline goes through Utils.convertDate with minute precision: four-digit year, then
		// month and day, then a 24-hour clock.
		holder.mTime.setText(Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm"));
		holder.mNumber.setText(item.jifen);
		return convertView;
	}

	private final class ViewHolder {
		private TextView mIntro;
		private TextView mTime;
		private TextView mNumber;
	}
}
