/*
 * Lists options built from three parallel arrays (titles, tips and image resources), each row with
 * a single-choice radio button whose chosen index is written to UserInfos.payway_position. The row
 * count comes from titles alone, so setTips and setImags must supply arrays at least that long
 * before the list first binds. Selection state is kept in a map of flags keyed by the row index as
 * a string. A tap rebinds the whole list so every row redraws from that map.
 */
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
import com.renvoria.waimai.model.UserInfos;

import java.util.HashMap;

public class PrivilegeAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Keyed by String.valueOf(position). A missing key counts as unselected and is filled in as
     * false when the row first binds.
     */
    HashMap<String, Boolean> states = new HashMap<String, Boolean>();

    String[] titles;
    String[] tips;

    public void setTips(String[] tips) {
        this.tips = tips;
    }

    public void setImags(int[] imags) {
        this.imags = imags;
    }

    /**
     * Drawable resource ids, applied as the background of each row's picture.
     */
    int[] imags;

    /**
     * The titles array is kept by reference and alone fixes the row count.
     */
    public PrivilegeAdapter(Context context, String[] titles) {
        this.context = context;
        this.titles = titles;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return titles == null ? 0 : titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_privilege, null);
            holder.mTitles = (TextView) convertView.findViewById(R.id.privilege_titles);
            holder.mTips = (TextView) convertView.findViewById(R.id.privilege_tips);
            holder.mPic = (ImageView) convertView.findViewById(R.id.privilege_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each bind reads index position from all three arrays.
        holder.mTitles.setText(titles[position]);
        holder.mTips.setText(tips[position]);
        holder.mPic.setBackgroundResource(imags[position]);

        // The radio is looked up on every bind rather than taken from the holder. It is then
        // tagged with its row index, which the click handler reads back.
        final RadioButton radio = (RadioButton) convertView.findViewById(R.id.recharge_radio_btn);
        holder.mRadioBtn = radio;
        holder.mRadioBtn.setTag(position);
        holder.mRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Single choice: every state is cleared, the tapped row stores its radio's
                    // checked flag, UserInfos.payway_position gets the row index, and the redraw resets the
                    // other rows' images.
                    Integer i = (Integer) v.getTag();
                    for (String key : states.keySet()) {
                        states.put(key, false);
                    }
                    states.put(String.valueOf(i), radio.isChecked());
                    UserInfos.payway_position = position;
                    radio.setBackgroundResource(R.mipmap.icon_radio_checked);
                    notifyDataSetChanged();
            }
        });

        // This reset on each bind is what unmarks rows that lost the selection after
        // notifyDataSetChanged, and marks the chosen row in whatever recycled view it gets.
        if (states.get(String.valueOf(position)) == null || states.get(String.valueOf(position)) == false) {
            states.put(String.valueOf(position), false);
            radio.setBackgroundResource(R.mipmap.icon_radio_unchecked);
        } else {
            radio.setBackgroundResource(R.mipmap.icon_radio_checked);
        }
        return convertView;
    }


    private final class ViewHolder {
        private TextView mTitles;
        private TextView mTips;
        private RadioButton mRadioBtn;
        private ImageView mPic;
    }
}
