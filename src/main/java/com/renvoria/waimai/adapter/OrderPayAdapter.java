package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;

/**
 * The ways to pay an order (支付宝, 微信, 余额), one row each with its icon. Tapping a row chooses it:
 * Global.position holds the chosen row counted from 1, and 0 while none is chosen, as the pay
 * screens read it.
 */
public class OrderPayAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] infos;
	private int[] imags;

	public OrderPayAdapter(Context context, String[] infos) {
		this.infos = infos;
		mInflater = LayoutInflater.from(context);
		Global.position = 0;
	}

	public void setImags(int[] imags) {
		this.imags = imags;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_orderpay, parent, false);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.orderpay_img);
		if (imags != null && position < imags.length) {
			img.setImageResource(imags[position]);
		}
		((TextView) convertView.findViewById(R.id.orderpay_name)).setText(infos[position]);
		((RadioButton) convertView.findViewById(R.id.orderpay_radio)).setChecked(Global.position == position + 1);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.position = position + 1;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
