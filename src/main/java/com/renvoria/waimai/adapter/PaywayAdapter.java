/*
 * Offers exactly two payment choices, online payment at row 0 and cash on delivery at row 1, each
 * with a radio button. The current choice lives in Global.position, which decides which radio is
 * checked when a row binds and is updated by taps. Each tap also reports the tapped row to the
 * OnOrderListener given to the constructor, then rebinds the list. Row 0 also shows the redbag
 * text set through setRedbag and a first-order discount taken from Global.first_amount.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;

import java.util.HashMap;

public class PaywayAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Per-row selection flags keyed by the row index as a string; every tap resets all of them to
     * false before flagging the tapped row.
     */
    HashMap<String, Boolean> states = new HashMap<String, Boolean>();
    String redbag;
    /**
     * Flips on repeated taps of the already selected row. The first such tap shows the radio
     * unchecked and the next checks it again; Global.position stays the same both times.
     */
    boolean isCheck = false;
    public OnOrderListener orderListener;

    public void setRedbag(String redbag){this.redbag=redbag;}
    public PaywayAdapter(Context context, OnOrderListener orderListener) {
        this.context = context;
        this.orderListener= orderListener;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return position;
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
            convertView = mInflater.inflate(R.layout.adapter_payway, null);
            holder.mSubTv = (TextView) convertView.findViewById(R.id.payway_sub);
            holder.mPayWayTv = (TextView) convertView.findViewById(R.id.payway);
            holder.mRedPagerTv = (TextView) convertView.findViewById(R.id.payway_redpager);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RadioButton radio = (RadioButton) convertView.findViewById(R.id.payway_radio_btn);
        holder.mPaywayRb = radio;
        holder.mPaywayRb.setTag(position);

        if (position == 0) {
            holder.mPayWayTv.setText("在线支付");
            // setRedbag has to be called before row 0 binds. The value "0" hides the red-packet
            // label, and any other string is shown as is.
            if(redbag.equals("0")){
                holder.mRedPagerTv.setVisibility(View.GONE);
            }else{
                holder.mRedPagerTv.setText(redbag);
                holder.mRedPagerTv.setVisibility(View.VISIBLE);
            }

            // For example, a first_amount of 5 shows "首单立减5元" (5 yuan off the first order), while
            // 0 hides the label.
            if (Global.first_amount == 0) {
                holder.mSubTv.setVisibility(View.GONE);
            } else {
                holder.mSubTv.setVisibility(View.VISIBLE);
                holder.mSubTv.setText("首单立减" + Global.first_amount + "元");
            }
        } else {
            holder.mPayWayTv.setText("货到付款");
            holder.mSubTv.setVisibility(View.GONE);
            holder.mRedPagerTv.setVisibility(View.GONE);
        }

        if (position==Global.position) {
            holder.mPaywayRb.setChecked(true);
        }
        holder.mPaywayRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Integer i = (Integer) v.getTag();
                for (String key : states.keySet()) {
                    states.put(key, false);
                }
                // The listener hears every tap, including re-taps of the already selected row,
                // before the selection logic below runs.
                orderListener.orderTips(i);

                    if (Global.position==i) {
                        if(!isCheck){
                        radio.setChecked(false);
                        isCheck = true;
                        states.put(String.valueOf(i), true);
                        radio.setBackgroundResource(R.mipmap.icon_radio_unchecked);
                        notifyDataSetChanged();
                        }else{
                            isCheck = false;
                            states.put(String.valueOf(i), true);
                            radio.setChecked(true);
                            radio.setBackgroundResource(R.mipmap.icon_radio_checked);
                            notifyDataSetChanged();

                        }
                    } else {
                        // A RadioButton is already checked by the time its click listener runs, so
                        // this normally stores true for the newly chosen row.
                        states.put(String.valueOf(i), radio.isChecked());
                        Global.position = i;
                        radio.setBackgroundResource(R.mipmap.icon_radio_checked);
                        notifyDataSetChanged();
                    }

            }
        });

        // Rows whose flag is missing or false get the unchecked image here; rows flagged true keep
        // whatever image the click handler set.
        if (states.get(String.valueOf(position)) == null || !states.get(String.valueOf(position))) {
            states.put(String.valueOf(position), false);
            Log.e("33333333","3333333");
            radio.setBackgroundResource(R.mipmap.icon_radio_unchecked);
        }
        return convertView;
    }

    private final class ViewHolder {
        private TextView mSubTv;
        private TextView mPayWayTv;
        private TextView mRedPagerTv;
        private RadioButton mPaywayRb;
    }


    public interface OnOrderListener{
        public void orderTips(int position);
    }
}
