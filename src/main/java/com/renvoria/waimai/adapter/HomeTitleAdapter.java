/*
 * Feeds a set of shop-category cells plus one extra trailing More cell. Each category cell shows
 * its title and an icon loaded through Utils.displayImage, and the last cell shows a fixed label
 * and a local icon. Categories arrive through setInfos, and until then the adapter reports no
 * cells.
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
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class HomeTitleAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private int[] imags;
	private String[] infos;
	private List<Data> items;
	List<Data> shopCates;

	public HomeTitleAdapter(Context context, int[] imags) {
		this.context = context;
		this.imags = imags;
		mInflater = LayoutInflater.from(context);
	}

	public void setInfos(List<Data> shopCategory) {
		this.shopCates = shopCategory;
	}

	@Override
	public int getCount() {
		// One more than the category count to make room for More. For 7 categories this is 8, and
		// position 7 is the More cell.
		return shopCates == null ? 0 : shopCates.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The position itself is returned, so no Data object is exposed through getItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.adapter_home_title, null);
			viewHolder.mPic = (ImageView) convertView.findViewById(R.id.home_pic);
			viewHolder.mTitle = (TextView) convertView.findViewById(R.id.home_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Equality with size picks the trailing cell. Lower positions index shopCates directly,
		// and their icon path is appended to a fixed base URL.
		if (position == shopCates.size()){
			viewHolder.mTitle.setText("更多");
			viewHolder.mPic.setImageResource(R.mipmap.icon_more);
		}else {
			viewHolder.mTitle.setText(shopCates.get(position).title);
			Utils.displayImage("http://waimai.example/attachs/" + shopCates.get(position).icon, viewHolder.mPic);
		}
		return convertView;
	}

	private final class ViewHolder {
		private ImageView mPic;
		private TextView mTitle;
	}

}
