/*
 * Shows a fixed two-row payment choice. Row 0 is online payment, with the red-packet text and the
 * first-order discount taken from Global.first_amount; row 1 is cash on delivery. The chosen row
 * is shared through Global.position. Each radio click clears the per-row states map, passes the
 * clicked position to OnOrderListener.orderTips, updates Global.position or the isCheck toggle,
 * and calls notifyDataSetChanged so both rows are bound again. setRedbag must run before row 0 is
 * bound, because getView calls redbag.equals.
 */
package com.brivevel.waimai.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivevel.waimai.R;
import com.renvoria.waimai.utils.Global;

import java.util.HashMap;

public class PaywayAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Red-packet text for the online row; the value "0" hides it, and any other value is shown as
     * given.
     */
    String redbag;
    /**
     * Maps a row position, as a string, to whether that row is marked selected. A missing or false
     * entry makes getView paint the unchecked background.
     */
    HashMap<String, Boolean> states = new HashMap<String, Boolean>();
    /**
     * Flips on each click of the row that is already selected, so those clicks alternate between
     * clearing and restoring its checked look.
     */
    boolean isCheck = false;
    public OnOrderListener orderListener;

    public interface OnOrderListener {
        void orderTips(int i);
    }

    public void setRedbag(String redbag) {
        this.redbag = redbag;
    }

    public PaywayAdapter(Context context, OnOrderListener orderListener) {
        this.context = context;
        this.orderListener = orderListener;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Always two rows, and getView treats every position other than 0 as cash on delivery.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // There is no backing list, so the item and its id are both just the position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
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

        // The button is looked up again on every bind and stored in the holder. Its tag carries
        // the position so the shared click handler knows which row fired.
        final RadioButton radio = (RadioButton) convertView.findViewById(R.id.payway_radio_btn);
        holder.mPaywayRb = radio;
        holder.mPaywayRb.setTag(position);
        if (position == 0) {
            holder.mPayWayTv.setText("在线支付");
            if (redbag.equals("0")) {
                holder.mRedPagerTv.setVisibility(View.GONE);
            } else {
                holder.mRedPagerTv.setText(redbag);
                holder.mRedPagerTv.setVisibility(View.VISIBLE);
            }
            // Exact float comparison: only a discount of exactly zero hides the line, and 5.0
            // shows as "首单立减5.0元".
            if (Global.first_amount == 0.00f) {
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

        // Only the row matching Global.position is set checked here; this method never sets a
        // radio unchecked outside the click handler.
        if (position == Global.position) {
            holder.mPaywayRb.setChecked(true);
        }
        holder.mPaywayRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag was set from an int position, so it comes back as a boxed Integer.
                Integer i = (Integer) v.getTag();
                // Resets every recorded row first, so afterwards at most the clicked row is marked
                // true.
                for (String key : states.keySet()) {
                    states.put(key, false);
                }
                orderListener.orderTips(i);
                // Clicking the row that is already selected leaves Global.position unchanged. The
                // first such click unchecks it and sets isCheck, and the next one checks it again.
                if (Global.position == i) {
                    if (!isCheck) {
                        radio.setChecked(false);
                        isCheck = true;
                        states.put(String.valueOf(i), true);
                        radio.setBackgroundResource(R.mipmap.icon_radio_unchecked);
                        notifyDataSetChanged();
                    } else {
                        isCheck = false;
                        states.put(String.valueOf(i), true);
                        radio.setChecked(true);
                        radio.setBackgroundResource(R.mipmap.icon_radio_checked);
                        notifyDataSetChanged();
                    }
                } else {
                    // Clicking the other row makes it the selection, records the button's current
                    // checked state for it, and shows the checked background.
                    states.put(String.valueOf(i), radio.isChecked());
                    Global.position = i;
                    radio.setBackgroundResource(R.mipmap.icon_radio_checked);
                    notifyDataSetChanged();
                }
            }
        });
        // The null test runs first, so the Boolean is only unboxed when present. Rows still marked
        // true keep the background the click handler gave them.
        if (states.get(String.valueOf(position)) == null
                || states.get(String.valueOf(position)) == false) {
            states.put(String.valueOf(position), false);
            Log.e("33333333", "3333333");
            radio.setBackgroundResource(R.mipmap.icon_radio_unchecked);
        }
        return convertView;
    }


    private final class ViewHolder {
        private TextView mPayWayTv;
        private TextView mSubTv;
        private TextView mRedPagerTv;
        private RadioButton mPaywayRb;
    }
}
