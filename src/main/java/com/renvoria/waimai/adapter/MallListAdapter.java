package com.renvoria.waimai.adapter;

import android.content.Context;

import com.renvoria.waimai.model.Data;

import java.util.List;

/**
 * The product grid of one mall category (MallListActivity): the same cells as the mall's front
 * page (GoodsAdapter).
 */
public class MallListAdapter extends GoodsAdapter {

	public MallListAdapter(Context context) {
		super(context);
	}

	public void setItemsData(List<Data> items) {
		setItems(items);
	}
}
