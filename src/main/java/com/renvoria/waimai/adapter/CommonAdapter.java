/*
 * One list adapter renders five kinds of rows, chosen by the type passed to the constructor. Type
 * 1 is the delivery-time and note rows, 2 is cart lines, 3 is order product lines, 4 is the
 * order's contact, time and payment details, and any other value is delivery method and phone.
 * Each type reads its own source, which the caller fills through the matching setter before the
 * list is shown. getCount, getItem and getView all branch on the same type value, so only the
 * source that matches it is ever read.
 */
package com.renvoria.waimai.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.model.ProductInfo;
import com.renvoria.waimai.utils.Utils;

import java.util.List;

/**
 * 公共适配器，买单时送达时间占一行
 */
public class CommonAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    //1 送达时间 备注，2 购物车列表，3,订单的产品列表,4.显示订单的基本信息，其他 配送方式和联系电话
    private int type;
    /**
     * Needs at least two entries whenever type is 1, because getCount reports two rows whatever
     * this array holds.
     */
    private String[] tips;//tips中第一个放送达时间，第二个放订单备注
    List<Order> mShopCarList;
    List<ProductInfo> products;
    List<String> buyerInfo;
    /**
     * Read only by type 4 at position 4, where it decides between the online payment labels and
     * cash on delivery.
     */
    int online;//1-在线支付，0-货到付款

    public CommonAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * 支付方式： 1-在线支付，0-货到付款
     */
    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * 设置购物车信息列表
     */
    public void setShopCarList(List<Order> shopCarList) {
        this.mShopCarList = shopCarList;
    }

    /**
     * 设置选择送达时间 和备注 的对象
     */
    public void setTips(String[] tips) {
        this.tips = tips;
    }

    /**
     * 设置产品列表
     */
    public void setProducts(List<ProductInfo> products) {
        this.products = products;
    }

    /**
     * 设置订单基本信息
     */
    public void setBuyerInfo(List<String> buyerInfo) {
        this.buyerInfo = buyerInfo;
    }


    @Override
    public int getCount() {
        // Types 1, 2 and 3 each follow their own rule. Type 4 and every other value share
        // buyerInfo's size, and a null list counts as zero rows.
        int size = 0;
        if (type == 1) {
            size = 2;
        } else if (type == 2) {
            if (mShopCarList != null) {
                size = mShopCarList.size();
            }
        } else if (type == 3) {
            if (products != null) {
                size = products.size();
            }
        } else {
            if (buyerInfo != null) {
                size = buyerInfo.size();
            }
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        // Type 1 has no backing object, so the position itself is returned, boxed as an Integer.
        return type == 1 ? position : (type == 2 ? mShopCarList.get(position) : (type == 3 ? products.get(position) : buyerInfo.get(position)));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // All types share the one adapter_common layout, and each branch below hides the parts it
        // does not use.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_common, null);
            viewHolder.mTipsTv = (TextView) convertView.findViewById(R.id.common_tips);
            viewHolder.mNumTv = (TextView) convertView.findViewById(R.id.common_number);
            viewHolder.mArrow = (ImageView) convertView.findViewById(R.id.common_arrow);
            viewHolder.mPriceTv = (TextView) convertView.findViewById(R.id.common_price);
            viewHolder.mAllLl = (LinearLayout) convertView.findViewById(R.id.common_ll);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (type == 1) {
            // The arrow shows and the count hides. Row 0 pairs the delivery-time label with
            // tips[0], and row 1 pairs the note label with tips[1].
            viewHolder.mArrow.setVisibility(View.VISIBLE);
            viewHolder.mNumTv.setVisibility(View.GONE);
            if (position == 0) {
                viewHolder.mTipsTv.setText("送达时间");
                viewHolder.mPriceTv.setText(tips[0]);
            } else {
                viewHolder.mTipsTv.setText("订单备注");
                viewHolder.mPriceTv.setText(tips[1]);
            }
        } else if (type == 2) {//购物车列表的数据
            // A line with number 2 and price 15 shows x2 and ¥15.
            viewHolder.mNumTv.setVisibility(View.VISIBLE);
            viewHolder.mArrow.setVisibility(View.GONE);
            viewHolder.mTipsTv.setText(mShopCarList.get(position).title);
            viewHolder.mNumTv.setText("x" + mShopCarList.get(position).number);
            viewHolder.mPriceTv.setText("¥" + mShopCarList.get(position).price);
        } else if (type == 3) {//订单的产品列表
            Log.e("+++++type+++++", type + "");
            // Only the arrow is hidden here; the count and price keep whatever visibility the row
            // already has.
            viewHolder.mArrow.setVisibility(View.GONE);
            viewHolder.mTipsTv.setText(products.get(position).product_name);
            viewHolder.mNumTv.setText("x" + products.get(position).product_number);
            viewHolder.mPriceTv.setText("¥" + products.get(position).product_price);
        } else if (type == 4) {//显示订单的基本信息
            Log.e("+++++type+++++", type + "");
            viewHolder.mNumTv.setVisibility(View.GONE);
            viewHolder.mArrow.setVisibility(View.GONE);
            viewHolder.mPriceTv.setVisibility(View.GONE);
            viewHolder.mTipsTv.setTextColor(context.getResources().getColor(R.color.third_txt_color));
            // buyerInfo must follow a fixed order: contact, phone, address, order time, payment
            // code, delivery time. Both times go through Utils.convertDate with the pattern
            // yyyy-MM-dd HH:mm. Positions past 5 set no text.
            if (position == 0) {
                viewHolder.mTipsTv.setText("联系人: " + buyerInfo.get(position));
            } else if (position == 1) {
                viewHolder.mTipsTv.setText("联系电话: " + buyerInfo.get(position));
            } else if (position == 2) {
                viewHolder.mTipsTv.setText("服务地址: " + buyerInfo.get(position));
            } else if (position == 3) {
                viewHolder.mTipsTv.setText("下单时间: " + Utils.convertDate(buyerInfo.get(position), "yyyy-MM-dd HH:mm"));
            } else if (position == 4) {
                // With online equal to 1, the code decides the label: wxpay and alipay each get
                // their own online label, and any other code is shown as balance payment. With any
                // other online value the code is ignored and cash on delivery is shown.
                if (online == 1) {
                    if (buyerInfo.get(position).equals("wxpay")) {
                        viewHolder.mTipsTv.setText("支付方式: 微信在线支付");
                    } else if (buyerInfo.get(position).equals("alipay")) {
                        viewHolder.mTipsTv.setText("支付方式: 支付宝在线支付");
                    } else {
                        viewHolder.mTipsTv.setText("支付方式: 余额支付");
                    }
                } else {//货到付款
                    viewHolder.mTipsTv.setText("支付方式: 货到付款");
                }
            } else if (position == 5) {
                viewHolder.mTipsTv.setText("送达时间: " + Utils.convertDate(buyerInfo.get(position), "yyyy-MM-dd HH:mm"));
            }
        } else {//配送方式和联系电话
            viewHolder.mNumTv.setVisibility(View.GONE);
            viewHolder.mArrow.setVisibility(View.GONE);
            viewHolder.mPriceTv.setVisibility(View.GONE);
            viewHolder.mTipsTv.setTextColor(context.getResources().getColor(R.color.third_txt_color));
            // Two rows: buyerInfo[0] holds the delivery-method code and buyerInfo[1] the phone.
            // Code 0 reads as delivered by the shop itself, 1 as third-party delivery, and any
            // other code as delivered by a courier.
            if (position == 0) {
                if (buyerInfo.get(position).equals("0")) {
                    viewHolder.mTipsTv.setText("配送方式: 由商家自己送");
                } else if (buyerInfo.get(position).equals("1")) {
                    viewHolder.mTipsTv.setText("配送方式: 由第三方配送");
                } else {
                    viewHolder.mTipsTv.setText("配送方式: 由配送员配送");
                }
            } else if (position == 1) {
                viewHolder.mTipsTv.setText("联系电话: " + buyerInfo.get(position));
            }
        }
        return convertView;
    }

    private final class ViewHolder {
        private TextView mTipsTv, mNumTv, mPriceTv;
        private ImageView mArrow;//向右的小箭头
        private LinearLayout mAllLl;
    }

}
