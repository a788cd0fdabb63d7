/*
 * One row layout serves three modes. The rows come from items when it is set, otherwise from
 * infos, and the check box shows only in screen mode. In screen mode each tick is kept in the
 * checked array, so a row redrawn after scrolling keeps its state. The tick is also written
 * straight into Global.shop as a filter value.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Global;

import java.util.List;

/**
 * Rows of the shop list's drop-down panel: the shop categories (setItems), the sort orders
 * (setInfos), or in screen mode (setIsScreen) the two screen filters "在线支付" and "新店开业" as
 * check boxes, whose ticks go into Global.shop.online_pay and Global.shop.is_new (1 ticked, 0 not).
 */
public class DropListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Data> items;
	private String[] infos;
	private boolean isScreen;
	/**
	 * Holds one tick per screen row and is sized for the two screen filters, so screen mode
	 * expects no more than two rows.
	 */
	private boolean[] checked = new boolean[2];

	public DropListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * items takes precedence over infos in getCount, getItem and getView. This setter alone
	 * redraws the list; setInfos and setIsScreen do not.
	 */
	public void setItems(List<Data> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setInfos(String[] infos) {
		this.infos = infos;
	}

	public void setIsScreen(boolean isScreen) {
		this.isScreen = isScreen;
	}

	@Override
	public int getCount() {
		// With neither list set, the panel shows no rows.
		return items != null ? items.size() : (infos == null ? 0 : infos.length);
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : infos[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_drop_list, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.drop_item_title);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.drop_item_check);
		title.setText(items != null ? items.get(position).title : infos[position]);
		check.setVisibility(isScreen ? View.VISIBLE : View.GONE);
		// Outside screen mode the box is set unticked, so a row recycled from screen mode shows no
		// stale tick.
		check.setChecked(isScreen && checked[position]);
		if (isScreen) {
			// The listener is attached only in screen mode. In the other modes the box is GONE and
			// so takes no taps.
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checked[position] = ((CheckBox) v).isChecked();
					// Row 0 is 在线支付, row 1 新店开业.
					if (position == 0) {
						Global.shop.online_pay = checked[position] ? 1 : 0;
					} else {
						Global.shop.is_new = checked[position] ? 1 : 0;
					}
				}
			});
		}
		return convertView;
	}
}
