package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.UserInfos;

/**
 * The reasons of a complaint, one radio row each. A tap on a row chooses that reason: its index
 * goes to UserInfos.complain_position, which the complaint screen reads. The first reason is chosen
 * when the list is made.
 */
public class ComplainAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private String[] reasons = new String[0];

	public ComplainAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		UserInfos.complain_position = 0;
	}

	public void setComPlainRson(String[] reasons) {
		this.reasons = reasons;
	}

	@Override
	public int getCount() {
		return reasons.length;
	}

	@Override
	public Object getItem(int position) {
		return reasons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_complain, parent, false);
		}
		((TextView) convertView.findViewById(R.id.complain_reason)).setText(reasons[position]);
		((ImageView) convertView.findViewById(R.id.complain_check)).setImageResource(
				position == UserInfos.complain_position ? R.mipmap.icon_radio_checked : R.mipmap.icon_radio_unchecked);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfos.complain_position = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
