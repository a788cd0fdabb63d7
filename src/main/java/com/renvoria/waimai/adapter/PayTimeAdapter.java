package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvoria.waimai.R;

/**
 * The fixed time labels of PayDialog, one text row each, in the order of the array it is given.
 */
public class PayTimeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] infos;

	public PayTimeAdapter(Context context, String[] infos) {
		this.infos = infos;
		mInflater = LayoutInflater.from(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_time, parent, false);
		}
		((TextView) convertView.findViewById(R.id.time_text)).setText(infos[position]);
		return convertView;
	}
}
