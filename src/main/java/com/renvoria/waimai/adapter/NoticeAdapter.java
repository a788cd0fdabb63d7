package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the notice center: each member message's title, time and content.
 */
public class NoticeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<Data> items = new ArrayList<Data>();

	public NoticeAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/** Replaces the rows with the first page. */
	public void setDatas(List<Data> datas) {
		items = datas == null ? new ArrayList<Data>() : new ArrayList<Data>(datas);
	}

	/** Adds a later page; an empty one says there is nothing more. */
	public void appendDatas(List<Data> datas) {
		if (datas == null || datas.size() == 0) {
			Toast.makeText(context, "没有更多数据了", Toast.LENGTH_SHORT).show();
		} else {
			items.addAll(datas);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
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
		Data item = items.get(position);
		holder.mTitle.setText(item.title);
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
