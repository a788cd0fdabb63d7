/*
 * Shows a user's red packets from the datas list inherited from BaseAdp. Each row has a title,
 * amount, minimum spend and expiry, and is marked as used, expired or valid. A tick appears on the
 * packet whose hongbao_id matches the id passed to setId. Calling setId rebinds the list at once,
 * so moving the selection needs no other call.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvoria.waimai.BaseAdp;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Utils;

import java.util.Date;

public class RedpaperAdapter extends BaseAdp {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * The selected packet's hongbao_id; only a row with an equal hongbao_id shows the tick.
     */
    private int id;

    public RedpaperAdapter(Context context) {
        super(context);
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setId(int id){
        this.id = id;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_redpaper, null);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.min_amount = (TextView) convertView.findViewById(R.id.min_amount);
            holder.amount = (TextView) convertView.findViewById(R.id.amount);
            holder.ltime = (TextView) convertView.findViewById(R.id.ltime);
            holder.background=(LinearLayout) convertView.findViewById(R.id.background);
            holder.mTipPic=(ImageView) convertView.findViewById(R.id.used);
            holder.mSelected = (ImageView) convertView.findViewById(R.id.selected);
            holder.mdated = (ImageView) convertView.findViewById(R.id.dated);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Data item = datas.get(position);
        holder.title.setText(item.title);
        holder.amount.setText(""+ item.amount);
        holder.min_amount.setText("满"+item.min_amount + "元可用");

        String time = Utils.convertDate(item.ltime,"yyyy.MM.dd");
        holder.ltime.setText("有效期至"+time);

        // ltime holds seconds since the epoch, so it is multiplied by 1000 into the milliseconds
        // Date expects. timeLong is then the time remaining in milliseconds, negative once the
        // expiry has passed.
        Date endDate = new Date(Long.valueOf(item.ltime)*1000);
        Date startDate = new Date(System.currentTimeMillis());

        long timeLong = endDate.getTime()-startDate.getTime();

        // A packet tied to an order (order_id other than "0") shows the used marker even if it has
        // also expired. Only unused packets are checked for expiry, and only unused, unexpired
        // ones get the bluebagbg background.
        if(!item.order_id.equals("0")){
            holder.mdated.setVisibility(View.GONE);
            holder.mTipPic.setVisibility(View.VISIBLE);
            holder.background.setBackgroundResource(R.mipmap.raybagbg);
        }else if(timeLong<0){//已过期
            holder.mTipPic.setVisibility(View.GONE);
            holder.mdated.setVisibility(View.VISIBLE);
            holder.background.setBackgroundResource(R.mipmap.raybagbg);
        }else{
            holder.mTipPic.setVisibility(View.GONE);
            holder.mdated.setVisibility(View.GONE);
            holder.background.setBackgroundResource(R.mipmap.bluebagbg);
        }


                // Checked on every bind, so a recycled row drops the tick of the row it showed
                // before.
                if (item.hongbao_id == id) {
                    holder.mSelected.setVisibility(View.VISIBLE);
                } else {
                    holder.mSelected.setVisibility(View.GONE);
                }

        return convertView;
    }

    private final class ViewHolder {
        private TextView title;
        private TextView min_amount;
        private TextView amount;
        private TextView ltime;
        private LinearLayout background;
        private ImageView mTipPic;
        private ImageView mSelected;
        private ImageView mdated;

    }
}
