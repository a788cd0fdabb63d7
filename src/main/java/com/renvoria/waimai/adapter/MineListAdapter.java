/*
 * Shows a list of rows, each an icon beside a text, from two parallel arrays handed in through
 * setters, and adds the tag text on the first row when a user token exists. The setters only store
 * references and do not refresh the list, so callers set infos, imags and tag before the list is
 * drawn or notify the adapter afterwards. Row views are inflated once and reused through a holder
 * kept in the view tag.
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
import com.renvoria.waimai.utils.Global;

public class MineListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context context;
    private int[] imags;
    private String[] infos;
    private String tag;

    public MineListAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Read only when row 0 is bound with Global.token set, so a change shows up once that row is
     * redrawn.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Each entry is passed to setBackgroundResource, so the array holds drawable resource ids
     * matched to infos by position.
     */
    public void setImags(int[] imags) {
        this.imags = imags;
    }

    public void setInfos(String[] infos) {
        this.infos = infos;
    }

    @Override
    public int getCount() {
        // The count comes from infos alone. getView also indexes imags by position, so imags must
        // be at least as long as infos.
        return infos == null ? 0 : infos.length;
    }

    @Override
    public Object getItem(int position) {
        // infos is not null-checked here; this relies on getCount having returned more than 0.
        return infos[position];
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
            convertView = mInflater.inflate(R.layout.adapter_mine_item, null);
            viewHolder.mInfo = (TextView) convertView.findViewById(R.id.mine_txt);
            viewHolder.mPic = (ImageView) convertView.findViewById(R.id.mine_pic);
            viewHolder.mArrow = (ImageView) convertView.findViewById(R.id.mine_arrow);
            viewHolder.morder = (TextView) convertView.findViewById(R.id.mine_order);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Only row 0 shows the tag text, and only while Global.token is not null.
        if (position == 0 && Global.token != null) {
            viewHolder.morder.setVisibility(View.VISIBLE);
            System.out.println(tag);
            viewHolder.morder.setText(tag);
            viewHolder.mInfo.setText(infos[position]);
            viewHolder.mPic.setBackgroundResource(imags[position]);
        } else {
            // The tag view is hidden again here because a recycled row 0 view may arrive with it
            // visible.
            viewHolder.morder.setVisibility(View.GONE);
            viewHolder.mInfo.setText(infos[position]);
            viewHolder.mPic.setBackgroundResource(imags[position]);
        }

        return convertView;
    }

    private final class ViewHolder {
        private TextView mInfo;
        private ImageView mPic;
        private ImageView mArrow;
        private TextView morder;
    }

}
