/*
 * Feeds a list view with the product lines of one order. getCount gives the number of rows, and
 * getView fills a reused or newly inflated row with the product's name, its number after an "x"
 * and its price after a "¥".
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.ProductInfo;

import java.util.List;

/**
 * The goods of one order, a row each: name, count and price.
 */
public class OrderDetailsAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<ProductInfo> products;

	public OrderDetailsAdapter(Context context, List<ProductInfo> products) {
		mInflater = LayoutInflater.from(context);
		this.products = products;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list never asks getView or getItem to read it.
		return products == null ? 0 : products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated against the parent but not attached (false), so it takes the
			// parent's layout params while the list adds it itself.
			convertView = mInflater.inflate(R.layout.adapter_order_details, parent, false);
		}
		ProductInfo product = products.get(position);
		((TextView) convertView.findViewById(R.id.order_details_name)).setText(product.product_name);
		((TextView) convertView.findViewById(R.id.order_details_number)).setText("x" + product.product_number);
		((TextView) convertView.findViewById(R.id.order_details_price)).setText("¥" + product.product_price);
		return convertView;
	}
}
