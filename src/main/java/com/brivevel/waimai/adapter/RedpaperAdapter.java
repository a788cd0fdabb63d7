/*
 * Binds red-packet Data items from the inherited datas list into rows showing title, amount,
 * minimum spend and expiry. Each row gets one of three looks: used when order_id is not "0",
 * expired when ltime is in the past, and usable otherwise. The row whose hongbao_id equals the id
 * passed to setId also shows a selected mark, and setId redraws the list so that mark moves.
 */
package com.brivevel.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvoria.waimai.BaseAdp;
import com.brivevel.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Utils;

import java.util.Date;

public class RedpaperAdapter extends BaseAdp {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Red-packet id to mark as selected; until setId is called it is 0.
     */
    private int id;

    public RedpaperAdapter(Context c) {
        super(c);
        this.context = c;
        mInflater = LayoutInflater.from(c);
    }

    public void setId(int id) {
        this.id = id;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_redpaper, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.min_amount = (TextView) convertView.findViewById(R.id.min_amount);
            holder.amount = (TextView) convertView.findViewById(R.id.amount);
            holder.ltime = (TextView) convertView.findViewById(R.id.ltime);
            holder.background = (LinearLayout) convertView.findViewById(R.id.background);
            holder.mTipPic = (ImageView) convertView.findViewById(R.id.used);
            holder.mSelected = (ImageView) convertView.findViewById(R.id.selected);
            holder.mdated = (ImageView) convertView.findViewById(R.id.dated);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Data item = datas.get(position);
        holder.title.setText(item.title);

        holder.amount.setText(item.amount + "");
        holder.min_amount.setText("满" + item.min_amount + "元可用");
        // ltime holds epoch seconds as a numeric string; it is shown with the pattern yyyy.MM.dd.
        String time = Utils.convertDate(item.ltime, "yyyy.MM.dd");
        holder.ltime.setText("有效期至" + time);

        // Seconds are scaled to milliseconds, so ltime "100" becomes 100000 ms. A non-numeric
        // ltime makes Long.valueOf throw.
        Date d = new Date(Long.valueOf(item.ltime) * 1000);
        Date date_current = new Date(System.currentTimeMillis());
        // A negative difference means expiry has passed; a difference of exactly 0 still counts as
        // usable.
        long between = (d.getTime() - date_current.getTime());


        // Used status is checked before expiry, so a used packet that has also expired shows only
        // the used stamp.
        if (!(item.order_id.equals("0"))) {
            //已使用
            holder.mdated.setVisibility(View.GONE);
            holder.mTipPic.setVisibility(View.VISIBLE);
            holder.background.setBackgroundResource(R.mipmap.raybagbg);

        } else {
            if (between < 0) {
                //时间已过
                holder.mTipPic.setVisibility(View.GONE);
                holder.mdated.setVisibility(View.VISIBLE);
                holder.background.setBackgroundResource(R.mipmap.raybagbg);
            } else {
                //可使用
                holder.mTipPic.setVisibility(View.GONE);
                holder.mdated.setVisibility(View.GONE);
                holder.background.setBackgroundResource(R.mipmap.bluebagbg);
            }
        }

        // The mark is hidden on every non-matching row, so a recycled view never keeps another
        // row's selection.
        if (item.hongbao_id == id) {
            holder.mSelected.setVisibility(View.VISIBLE);
        } else {
            holder.mSelected.setVisibility(View.GONE);
        }

        return convertView;
    }

    private final class ViewHolder {
        private TextView title, min_amount, amount, ltime;
        private LinearLayout background;
        private ImageView mTipPic, mSelected, mdated;

    }
}
