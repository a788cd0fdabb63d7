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

import java.util.List;

/**
 * The points mall's category grid: one cell per mall category (its title under the bundled icon
 * of that place), the last cell being the "全部" entry that the caller appends.
 */
public class FindTitleAdapter extends BaseAdapter {
	/** In the order of the server's categories: 新品推荐, 个护美妆, 食品饮料, 数码家电, 日常家居, 服饰鞋帽, 健康运动. */
	private static final int[] ICONS = { R.mipmap.icon_new, R.mipmap.icon_beauty, R.mipmap.icon_food,
			R.mipmap.icon_digital, R.mipmap.icon_household, R.mipmap.icon_dress, R.mipmap.icon_sports };

	private LayoutInflater mInflater;
	private List<Data> items;

	public FindTitleAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setItems(List<Data> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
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
			convertView = mInflater.inflate(R.layout.item_mall_title, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.mall_title_icon);
			holder.title = (TextView) convertView.findViewById(R.id.mall_title_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		boolean all = position == items.size() - 1;
		holder.icon.setImageResource(all ? R.mipmap.icon_all : ICONS[position % ICONS.length]);
		holder.title.setText(items.get(position).title);
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
