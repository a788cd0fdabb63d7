/*
 * Shows an order's progress log as a vertical timeline, one row per `Logs` entry with its text and
 * formatted time. Callers hand in the list through `setLogs` and then refresh the view. Each row
 * hides its top connector when it is first and its bottom connector when it is last, so the line
 * starts and ends at the entries. The phone views found in each row are hidden on every bind.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Logs;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class RunOrderScheduleAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Null until `setLogs` is called; `getCount` reports 0 in that case, so an empty or unset list
	 * draws no rows.
	 */
	List<Logs> logs;

	private Context context;

	public RunOrderScheduleAdapter(Context context) {
		this.context = context;

		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {

		return logs == null ? 0 : logs.size();
	}

	/**
	 * Only swaps the reference; the caller must call `notifyDataSetChanged` for the list to
	 * redraw.
	 */
	public void setLogs(List<Logs> logs) {
		this.logs = logs;
	}

	@Override
	public Object getItem(int position) {
		return logs.get(position);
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
			convertView = mInflater.inflate(R.layout.adapter_order_schedule, null);
			holder.mTimeTv = (TextView) convertView.findViewById(R.id.schedule_time);
			holder.mStatusTv = (TextView) convertView.findViewById(R.id.schedule_status);
			holder.mPhoneLl = (LinearLayout) convertView.findViewById(R.id.schedule_phone_number_ll);
			holder.mPhoneNumTv = (TextView) convertView.findViewById(R.id.schedule_phone_number);
			holder.mPhoneIv = (ImageView) convertView.findViewById(R.id.schedule_phone);
			holder.mPhoneName = (TextView) convertView.findViewById(R.id.schedule_phone_name);
			holder.order_star = (ImageView) convertView.findViewById(R.id.order_star);
			holder.viewBt = convertView.findViewById(R.id.viewBt);
			holder.viewTop = convertView.findViewById(R.id.viewTop);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both phone views are hidden on every bind, so no row shows them whatever its entry
		// holds.
		holder.mPhoneIv.setVisibility(View.GONE);
		holder.mPhoneLl.setVisibility(View.GONE);
		holder.mStatusTv.setText(logs.get(position).log);
		holder.mTimeTv.setText(Utils.convertDate(logs.get(position).dateline, "yyyy-MM-dd HH:mm"));

		// Example with 3 logs: row 0 hides `viewTop`, row 2 hides `viewBt`, and row 1 shows both.
		// With a single log both connectors are hidden.
		if (position == 0) {
			// INVISIBLE rather than GONE keeps the connector's space, so the dots and text stay
			// aligned across rows.
			holder.viewTop.setVisibility(View.INVISIBLE);
		} else {
			holder.viewTop.setVisibility(View.VISIBLE);
		}

		if (position == logs.size() - 1) {
			holder.viewBt.setVisibility(View.INVISIBLE);
		} else {
			holder.viewBt.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private final class ViewHolder {
		private TextView mTimeTv;
		private TextView mStatusTv;
		private LinearLayout mPhoneLl;
		private TextView mPhoneNumTv;
		private ImageView mPhoneIv;
		private TextView mPhoneName;
		private ImageView order_star;

		private View viewBt, viewTop;
	}
}
