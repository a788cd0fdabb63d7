/*
 * Each row shows an offer's chong and song amounts next to a radio button, and selection flags
 * live in a map keyed by the row index as a string. A tap clears every flag, flags the tapped row,
 * records its index and rebinds the list, so each row redraws its radio image from the map.
 * setItems does not rebind the list by itself.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.UserInfos;

import java.util.HashMap;
import java.util.List;

/**
 * Lists recharge offers with a single-choice radio button. The chosen row index goes to
 * UserInfos.recharge_position.
 */
public class RechargeAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater mInflater;
    /**
     * Null until setItems is called, in which case getCount reports zero.
     */
    List<Data> items;

    HashMap<String, Boolean> states = new HashMap<String, Boolean>();

    public void setItems(List<Data> items){
        this.items=items;
    };
    public RechargeAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_recharge, null);
            holder.mInfo = (TextView) convertView.findViewById(R.id.recharge_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // With chong 100 and song 10, the row reads "充100送10元红包一个" (recharge 100 and receive a
        // 10-yuan red packet).
        holder.mInfo.setText("充"+items.get(position).chong + "送" +items.get(position).song + "元红包一个");

        // Looked up on every bind and tagged with the row index, which the listener reads to know
        // which row fired.
        final RadioButton radio = (RadioButton) convertView.findViewById(R.id.recharge_radio_btn);
        holder.mRadioBtn = radio;
        holder.mRadioBtn.setTag(position);
        holder.mRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer i = (Integer) v.getTag();
                for(String key : states.keySet()){
                    states.put(key,false);
                }
                // The tapped radio is already checked by the time the listener runs, so the stored
                // flag is true.
                states.put(String.valueOf(i), radio.isChecked());
                UserInfos.recharge_position=position;
                radio.setBackgroundResource(R.mipmap.icon_radio_checked);
                notifyDataSetChanged();
            }
        });

        // Each row gets its own image again, since recycled radios may still show another row's image.
        if(states.get(String.valueOf(position)) == null || states.get(String.valueOf(position)) == false){
            states.put(String.valueOf(position), false);
            radio.setBackgroundResource(R.mipmap.icon_radio_unchecked);
        } else {
            radio.setBackgroundResource(R.mipmap.icon_radio_checked);
        }
        return convertView;
    }

    private final class ViewHolder {
        private TextView mInfo;
        private RadioButton mRadioBtn;
    }
}
