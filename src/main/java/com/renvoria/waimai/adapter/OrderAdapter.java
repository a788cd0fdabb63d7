/*
 * Renders one row per order in an order history list: shop name and logo, item count, amount, and
 * a title built from the status label and the order date. The orders come from datas, inherited
 * from BaseAdp, and getView reads them by position. A finished order gets a button that either
 * opens the review screen, with the order and shop details as extras, or shows that a review
 * already exists.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.BaseAdp;
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.EvaluationMerchantActivity;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.Shop;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

public class OrderAdapter extends BaseAdp {
    private LayoutInflater mInflater;
    private Context context;

    /**
     * The context goes to BaseAdp as well, and this class keeps its own copy for loading drawables
     * and starting the review activity.
     */
    public OrderAdapter(Context context) {
        super(context);
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_order, null);
            viewHolder.item_title = (TextView) convertView.findViewById(R.id.item_title);
            viewHolder.shop_title = (TextView) convertView.findViewById(R.id.shop_title);
            viewHolder.product_number = (TextView) convertView.findViewById(R.id.product_number);
            viewHolder.amount = (TextView) convertView.findViewById(R.id.amount);
            viewHolder.mValuateBtn = (TextView) convertView.findViewById(R.id.button);
            viewHolder.logo_image = (ImageView) convertView.findViewById(R.id.logo_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Declared final so the click listener below captures the order this row was bound with,
        // instead of looking up a position later.
        final Data item = datas.get(position);
        // Dates use the day-level pattern yyyy.MM.dd here, unlike the minute-level pattern the
        // detail adapters use.
        String time = Utils.convertDate(item.dateline, "yyyy.MM.dd");

        // With product_number 3 and amount 42 the row reads 3份 and ￥42.
        viewHolder.product_number.setText(item.product_number + "份");
        viewHolder.amount.setText("￥" + item.amount);
        viewHolder.item_title.setText(item.order_status_label + " " + time);

        // Order status 8 with comment_status 0 shows the review button and replaces the title set
        // just above. Status 8 with comment_status 1 shows the reviewed label, and takes away the
        // click handler that a recycled row may still hold. Every other status hides the button.
        if (item.order_status == 8 && item.comment_status == 0) {//若订单状态是完成，且未评价，则显示评价按钮
            viewHolder.mValuateBtn.setText("评价得积分");
            viewHolder.mValuateBtn.setVisibility(View.VISIBLE);
            viewHolder.item_title.setText("订单已完成" + " " + time);

            viewHolder.mValuateBtn.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_themecolor));
            viewHolder.mValuateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, EvaluationMerchantActivity.class);
                    // NEW_TASK lets startActivity succeed even when the adapter's context is not
                    // an Activity, such as an application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("order_id", item.order_id);
                    intent.putExtra("jifen", item.jifen);
                    // All shop extras come from the first entry of item.shop. The review screen
                    // receives its id, logo and title along with order_id and jifen.
                    intent.putExtra("shop_id", item.shop.get(0).shop_id);
                    intent.putExtra("logo", item.shop.get(0).logo);
                    intent.putExtra("title", item.shop.get(0).title);
                    context.startActivity(intent);
                }
            });
        } else if (item.order_status == 8 && item.comment_status == 1) {//若订单状态是完成，且已评价，则显示已评价
            viewHolder.mValuateBtn.setText("订单已评价");
            viewHolder.mValuateBtn.setVisibility(View.VISIBLE);
            viewHolder.item_title.setText("订单已评价" + " " + time);

            viewHolder.mValuateBtn.setBackground(context.getResources().getDrawable(R.drawable.bg_btn_themecolor));
            viewHolder.mValuateBtn.setOnClickListener(null);
        } else {
            viewHolder.mValuateBtn.setVisibility(View.GONE);
        }

        // The first shop supplies the row's title and logo, so every order needs a non-empty shop
        // list, or get(0) throws IndexOutOfBoundsException.
        List<Shop> shops = item.shop;
        viewHolder.shop_title.setText(shops.get(0).title);
        Utils.displayImage("http://waimai.example/attachs/" + shops.get(0).logo, viewHolder.logo_image);
        return convertView;
    }

    private final class ViewHolder {
        private TextView shop_title, item_title, product_number, amount;
        private TextView mValuateBtn;
        private ImageView logo_image;
    }

}
