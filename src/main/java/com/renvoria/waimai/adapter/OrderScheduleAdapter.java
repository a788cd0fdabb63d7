/*
 * Renders an order's log entries as a vertical timeline in a list. setLogs supplies the entries,
 * and setStaff supplies the shop and delivery staff whose numbers the call buttons dial. getView
 * binds each entry's text, time, connector lines, phone row and status icon. Views are recycled
 * through a ViewHolder stored as the row's tag, so every bind sets each visibility explicitly in
 * both directions. Tapping a phone icon goes through DialPhone, which asks for confirmation before
 * placing the call.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.dialog.ConfirmDialog;
import com.renvoria.waimai.model.Logs;
import com.renvoria.waimai.model.Shop;
import com.renvoria.waimai.model.Staff;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class OrderScheduleAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Shown in list order; null counts as an empty list in getCount, but getItem and getView index
     * into it directly.
     */
    List<Logs> logs;
    /**
     * Read only when a phone icon is tapped, not when the row binds, so the values from the latest
     * setStaff call are dialled even for rows bound earlier.
     */
    Staff staffs;
    Shop shop;
    int online;

    public OrderScheduleAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnline(int online) {
        this.online = online;
    }
    public void setStaff(Staff staff, Shop shop) {
        this.staffs = staff;
        this.shop = shop;
    }

    public void setLogs(List<Logs> logs){
        this.logs=logs;
    };

    @Override
    public int getCount() {
        return logs == null ? 0 : logs.size();
    }

    @Override
    public Object getItem(int position) {
        return logs.get(position);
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
            convertView = mInflater.inflate(R.layout.adapter_order_schedule, null);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.schedule_time);
            holder.mStatusTv = (TextView) convertView.findViewById(R.id.schedule_status);

            holder.mPhoneLl = (LinearLayout) convertView.findViewById(R.id.schedule_phone_number_ll);
            holder.mPhoneNumTv = (TextView) convertView.findViewById(R.id.schedule_phone_number);
            holder.mPhoneIv = (ImageView) convertView.findViewById(R.id.schedule_phone);
            holder.mPhoneName=(TextView) convertView.findViewById(R.id.schedule_phone_name);
            holder.order_star = (ImageView) convertView.findViewById(R.id.order_star);
            holder.viewBt = convertView.findViewById(R.id.viewBt);
            holder.viewTop = convertView.findViewById(R.id.viewTop);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mStatusTv.setText(logs.get(position).log);
        holder.mTimeTv.setText(Utils.convertDate(logs.get(position).dateline, "yyyy-MM-dd HH:mm"));

        // The connector above the dot is hidden on the first entry and the one below on the last
        // entry, so a one-entry list shows neither.
        if (position == 0) {
            holder.viewTop.setVisibility(View.INVISIBLE);
        } else {
            holder.viewTop.setVisibility(View.VISIBLE);
        }
        if (position == logs.size() - 1) {
            holder.viewBt.setVisibility(View.INVISIBLE);
        } else {
            holder.viewBt.setVisibility(View.VISIBLE);
        }
        // The phone row appears only for entries from "shop" or "staff". The number shown is the
        // entry's own mobile field, while the number dialled comes from shop.phone or
        // staffs.mobile. Any other source hides both the row and the icon.
        if (logs.get(position).from.equals("shop")) {
            holder.mPhoneLl.setVisibility(View.VISIBLE);
            holder.mPhoneIv.setVisibility(View.VISIBLE);
            holder.mPhoneName.setText("(商家电话");
            holder.mPhoneNumTv.setText(logs.get(position).mobile);
            // A new listener replaces the previous one on each bind, so a recycled icon never
            // dials for the row it showed before.
            holder.mPhoneIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialPhone("您确定要拨打商家电话：", shop.phone);
                }
            });
        }else if(logs.get(position).from.equals("staff")){
            holder.mPhoneLl.setVisibility(View.VISIBLE);
            holder.mPhoneIv.setVisibility(View.VISIBLE);
            holder.mPhoneName.setText("(配送电话");
            holder.mPhoneNumTv.setText(logs.get(position).mobile);
            holder.mPhoneIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialPhone("您确定要拨打配送电话：", staffs.mobile);
                }
            });
        }else {
            holder.mPhoneLl.setVisibility(View.GONE);
            holder.mPhoneIv.setVisibility(View.GONE);
        }


        // The icon depends on the entry's source: staff gets the dispatch icon, shop the pickup
        // icon, payment the unpaid icon, and every other source the cancel icon.
        if(logs.get(position).from.equals("staff")){
            holder.order_star.setImageResource(R.mipmap.icon_order_dispatch);
        }else if(logs.get(position).from.equals("shop")){
            holder.order_star.setImageResource(R.mipmap.icon_order_get);
        }else if(logs.get(position).from.equals("payment")){
            holder.order_star.setImageResource(R.mipmap.icon_order_nopay);
        }else{
            holder.order_star.setImageResource(R.mipmap.icon_order_cancle);
        }

        return convertView;
    }


    private final class ViewHolder {
        private TextView mTimeTv;
        private TextView mStatusTv;

        private LinearLayout mPhoneLl;
        private TextView mPhoneNumTv;
        private TextView mPhoneName;
        private ImageView mPhoneIv;
        private ImageView order_star;
        private View viewBt;//不是最后一个显示灰色虚线
        private View viewTop;//不是第一个显示灰色虚线

    }

    /**
     * Shows a confirmation dialog whose caption is the title, then the number, then a question
     * mark. Only the confirm button starts the ACTION_CALL intent. That intent places the call
     * directly rather than opening the dialer, and it needs the CALL_PHONE permission.
     */
    private void DialPhone(String title, final String mobile) {
        new ConfirmDialog(context).setCaption(title + mobile + "?").setNegativeButton("取    消", null).setPositiveButton("确    认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                context.startActivity(intent);
            }

        }).show();
    }
}
