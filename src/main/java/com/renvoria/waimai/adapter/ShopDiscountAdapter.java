/*
 * Lists a shop's discounts as rows of icon and text. The infos texts come first, row for row, and
 * a non-empty youhui from setYouhui adds one extra row at the end. getCount, getItem and getView
 * share that layout. Both setters only store their value, and the rows follow it the next time the
 * list asks for its count and views.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Utils;

/**
 * The shop page's discount rows: each text of infos with the icon at the same index of imags, and
 * after them the shop's own order discount (setYouhui) when it has one.
 */
public class ShopDiscountAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] infos;
	private int[] imags;
	private String youhui;

	public ShopDiscountAdapter(Context context, String[] infos) {
		mInflater = LayoutInflater.from(context);
		this.infos = infos;
	}

	public void setImags(int[] imags) {
		this.imags = imags;
	}

	public void setYouhui(String youhui) {
		this.youhui = youhui;
	}

	@Override
	public int getCount() {
		// With three infos and a set youhui there are four rows, and position 3 falls past the
		// array, so getItem returns youhui. When Utils.isEmpty judges youhui empty, no row is
		// added.
		return infos.length + (Utils.isEmpty(youhui) ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		return position < infos.length ? infos[position] : youhui;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_shop_discount, null);
		}
		ImageView pic = (ImageView) convertView.findViewById(R.id.shop_discount_pic);
		TextView text = (TextView) convertView.findViewById(R.id.shop_discount_txt);
		text.setText((String) getItem(position));
		// A row past the end of imags hides its picture but keeps its space, so the texts stay
		// aligned. This includes the youhui row when imags is no longer than infos. Visibility is
		// set both ways because a recycled row may carry the other state.
		if (imags != null && position < imags.length) {
			pic.setVisibility(View.VISIBLE);
			pic.setImageResource(imags[position]);
		} else {
			pic.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
