/*
 * Renders an order's progress log as a vertical timeline, one row per Logs entry, showing the
 * entry's text, its time, an icon chosen by the entry's source and, for shop or staff entries, a
 * phone number with a call icon. The owner passes the entries through setLogs and the shop and
 * courier through setStaff. getView indexes the list directly, while the call icons read shop and
 * staffs only when tapped. Tapping a call icon opens the confirmation dialog built by DialPhone,
 * and its confirm button places the call.
 */
package com.brivevel.waimai.adapter;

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

import com.brivevel.waimai.R;
import com.renvoria.waimai.dialog.ConfirmDialog;
import com.renvoria.waimai.model.Logs;
import com.renvoria.waimai.model.Shop;
import com.renvoria.waimai.model.Staff;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class OrderScheduleAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Entries in display order. A null list makes getCount report 0, but getItem and getView index
     * it without a check.
     */
    List<Logs> logs;
    Staff staffs;//配送员
    /**
     * Read only inside the call-icon listeners, so shop and staffs may still be null while rows
     * render, as long as they are set before a tap.
     */
    Shop shop;//商家
    int online;//1-在线支付，0-货到付款

    public OrderScheduleAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * Both references are read at click time through the outer instance, so calling this after
     * rows are drawn still changes the number dialed without a redraw.
     */
    public void setStaff(Staff staffs, Shop shops) {
        this.staffs = staffs;
        this.shop = shops;
    }

    public void setLogs(List<Logs> logs) {
        this.logs = logs;
    }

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
        ViewHolder viewHolder;
        // Inflates the row once and caches its child views in a ViewHolder tag, so a recycled row
        // skips findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_order_schedule, null);
            viewHolder.mTimeTv = (TextView) convertView.findViewById(R.id.schedule_time);
            viewHolder.mStatusTv = (TextView) convertView.findViewById(R.id.schedule_status);
            viewHolder.mPhoneLl = (LinearLayout) convertView.findViewById(R.id.schedule_phone_number_ll);
            viewHolder.mPhoneNumTv = (TextView) convertView.findViewById(R.id.schedule_phone_number);
            viewHolder.mPhoneIv = (ImageView) convertView.findViewById(R.id.schedule_phone);
            viewHolder.mPhoneName = (TextView) convertView.findViewById(R.id.schedule_phone_name);
            viewHolder.order_star = (ImageView) convertView.findViewById(R.id.order_star);
            viewHolder.viewBt = convertView.findViewById(R.id.viewBt);
            viewHolder.viewTop = convertView.findViewById(R.id.viewTop);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mStatusTv.setText(logs.get(position).log);
        viewHolder.mTimeTv.setText(Utils.convertDate(logs.get(position).dateline, "yyyy-MM-dd HH:mm"));

        //第一个隐藏上面的线，最后一个隐藏下面的线
        if (position == 0) {
            viewHolder.viewTop.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.viewTop.setVisibility(View.VISIBLE);
        }
        if (position == logs.size() - 1) {
            viewHolder.viewBt.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.viewBt.setVisibility(View.VISIBLE);
        }

        // from is compared with equals, so an entry with a null source throws here. The number
        // shown beside the label is the entry's mobile, while the dialog dials shop.phone.
        if (logs.get(position).from.equals("shop")) {//商家电话
            viewHolder.mPhoneLl.setVisibility(View.VISIBLE);
            viewHolder.mPhoneIv.setVisibility(View.VISIBLE);
            viewHolder.mPhoneName.setText("(商家电话");
            viewHolder.mPhoneNumTv.setText(logs.get(position).mobile);
            viewHolder.mPhoneIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialPhone("您确定要拨打商家电话：", shop.phone);
                }
            });
        } else if (logs.get(position).from.equals("staff")) {
            viewHolder.mPhoneLl.setVisibility(View.VISIBLE);
            viewHolder.mPhoneIv.setVisibility(View.VISIBLE);
            viewHolder.mPhoneName.setText("(配送电话");
            viewHolder.mPhoneNumTv.setText(logs.get(position).mobile);
            //打电话
            viewHolder.mPhoneIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialPhone("您确定要拨打配送电话：", staffs.mobile);
                }
            });
        } else {
            // Any other source, payment included, hides the whole phone area.
            viewHolder.mPhoneLl.setVisibility(View.GONE);
            viewHolder.mPhoneIv.setVisibility(View.GONE);
        }

        // The icon is chosen apart from the phone branch. staff, shop and payment each get their
        // own icon, and every other source value gets the cancel icon.
        if (logs.get(position).from.equals("staff")) {//配送
            viewHolder.order_star.setImageResource(R.mipmap.icon_order_dispatch);
        } else if (logs.get(position).from.equals("shop")) {//商家
            viewHolder.order_star.setImageResource(R.mipmap.icon_order_get);
        } else if (logs.get(position).from.equals("payment")) {//支付
            viewHolder.order_star.setImageResource(R.mipmap.icon_order_nopay);
        } else {
            viewHolder.order_star.setImageResource(R.mipmap.icon_order_cancle);
        }
        return convertView;
    }

    private final class ViewHolder {
        private TextView mTimeTv, mStatusTv, mPhoneNumTv, mPhoneName;
        private ImageView order_star;
        private ImageView mPhoneIv;//打电话
        private LinearLayout mPhoneLl;
        private View viewTop, viewBt;//最上面和最下面的线
    }

    /**
     * The caption is title, then number, then a question mark, and cancel only closes the dialog
     * because it has no listener. ACTION_CALL places the call directly instead of opening the
     * dialer, and on Android it needs the CALL_PHONE permission.
     */
    private void DialPhone(String title, final String mobile) {
        new ConfirmDialog(context).
                setCaption(title + mobile + "?").
                setNegativeButton(
                        "取    消",
                        null).
                setPositiveButton(
                        "确    认",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                                context.startActivity(phoneIntent);
                            }
                        }).show();
    }
}
