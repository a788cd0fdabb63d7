/*
 * Binds each Data entry of BaseAdp's datas list to a row of title, time and content. It uses the
 * same ViewHolder recycling as the points log adapter.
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
 * Rows of the notice center: each member message's title, time and content.
 */
public class NoticeAdapter extends BaseAdp {
	private LayoutInflater mInflater;

	public NoticeAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Text views are found once per inflated row and kept in its tag. Every field is set again
		// below, so a recycled row never shows the previous message.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_notice_item, null);
			holder = new ViewHolder();
			holder.mTitle = (TextView) convertView.findViewById(R.id.notice_title);
			holder.mTime = (TextView) convertView.findViewById(R.id.notice_time);
			holder.mContent = (TextView) convertView.findViewById(R.id.notice_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Data item = datas.get(position);
		holder.mTitle.setText(item.title);
		// The time is shown to the minute, in yyyy-MM-dd HH:mm form, the same as the points log.
		holder.mTime.setText(Utils.convertDate(item.dateline, "yyyy-MM-dd HH:mm"));
		holder.mContent.setText(item.content);
		return convertView;
	}

	private final class ViewHolder {
		private TextView mTitle;
		private TextView mTime;
		private TextView mContent;
	}
}
