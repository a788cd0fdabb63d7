package com.renvoria.waimai;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.renvoria.waimai.model.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters whose rows come from the server's items: holds them in datas, which
 * setDatas replaces and appendDatas extends by the next page; subclasses draw the rows.
 */
public abstract class BaseAdp extends BaseAdapter {
	protected Context context;
	protected List<Data> datas = new ArrayList<Data>();

	public BaseAdp(Context context) {
		this.context = context;
	}

	/** Replaces the rows and redraws the list. */
	public void setDatas(List<Data> datas) {
		this.datas = datas == null ? new ArrayList<Data>() : datas;
		notifyDataSetChanged();
	}

	/** Adds a further page; an empty one leaves the list as it is and says there is no more. */
	public void appendDatas(List<Data> datas) {
		if (datas == null || datas.isEmpty()) {
			Toast.makeText(context, "没有更多数据了", Toast.LENGTH_SHORT).show();
			return;
		}
		this.datas.addAll(datas);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
