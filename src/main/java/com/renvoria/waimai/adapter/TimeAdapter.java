/*
 * Shows a list of time labels, one text row each, in list order. getView fills a reused or new row
 * from the same list that getCount counts, and a null list gives no rows.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvoria.waimai.R;

import java.util.List;

/**
 * The delivery slots of TimeDialog, one text row each ("尽快送达" first, then "HH:mm-HH:mm").
 */
public class TimeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> times;

	public TimeAdapter(Context context, List<String> times) {
		this.times = times;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return times == null ? 0 : times.size();
	}

	@Override
	public Object getItem(int position) {
		return times.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so its text is set again on every call; otherwise it
		// would keep another slot's label.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_time, parent, false);
		}
		((TextView) convertView.findViewById(R.id.time_text)).setText(times.get(position));
		return convertView;
	}
}
