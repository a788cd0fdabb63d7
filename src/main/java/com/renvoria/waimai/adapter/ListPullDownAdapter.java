package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;

import java.util.List;

/**
 * The category drop-down of the mall list (PullDownActivity): row 0 is "全部", then one row per
 * category of the mall/cate answer, so row n is category n - 1.
 */
public class ListPullDownAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Data> items;

	public ListPullDownAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** Takes the categories of a mall/cate answer; an answer without data shows "全部" alone. */
	public void setItems(JHRepo jhRepo) {
		items = jhRepo.data == null ? null : jhRepo.data.items;
	}

	@Override
	public int getCount() {
		return items == null ? 1 : items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : items.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: mInflater.inflate(R.layout.item_pull_down, parent, false));
		view.setText(position == 0 ? "全部" : items.get(position - 1).title);
		return view;
	}
}
