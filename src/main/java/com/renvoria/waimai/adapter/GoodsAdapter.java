/*
 * setItems does not redraw, so the grid changes only when the caller notifies it or lays it out
 * again. MallListAdapter reuses these cells for a single category's grid. Cells are recycled
 * through a ViewHolder kept in the view's tag.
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

/**
 * The points mall's product grid on its front page: each product's photo, title and the points it
 * costs.
 */
public class GoodsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Data> items;

	public GoodsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setItems(List<Data> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// Before any list is set the grid is empty. getItem has no such guard and assumes a list
		// is set.
		return items == null ? 0 : items.size();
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
			convertView = mInflater.inflate(R.layout.item_mall_goods, parent, false);
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.mall_goods_photo);
			holder.title = (TextView) convertView.findViewById(R.id.mall_goods_title);
			holder.points = (TextView) convertView.findViewById(R.id.mall_goods_points);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Data data = items.get(position);
		holder.title.setText(data.title);
		// The points get the 积分 suffix, so 200 shows as 200积分.
		holder.points.setText(data.jifen + "积分");
		// photo is a path relative to the mall's attachments folder. It is prefixed here and
		// loaded into the cell by Utils.displayImage.
		Utils.displayImage("http://www.mall-host.example/attachs/" + data.photo, holder.photo);
		return convertView;
	}

	private static class ViewHolder {
		ImageView photo;
		TextView title;
		TextView points;
	}
}
