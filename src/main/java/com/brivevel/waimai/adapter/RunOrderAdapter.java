/*
 * Lists errand orders and gives each row an action chosen from order_status and pay_status. An
 * unpaid order opens RunOrderPayActivity with the full total. A "buy" order in status 5 opens it
 * with the remaining balance. Status 4 confirms the order through the server, and any other state
 * shows the server's status label. Unsettled status-0 orders also get a cancel button.
 * confirmOrder and requestCancle both post the paotui_id as JSON with Global's token and city and
 * show a ProgressHUD. On error "0" they remove the row at the position captured at bind time and
 * redraw the list.
 */
package com.brivevel.waimai.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseAdp;
import com.brivevel.waimai.R;
import com.brivevel.waimai.activity.RunOrderPayActivity;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RunOrderAdapter extends BaseAdp {

    private LayoutInflater mInflater;
    private Context context;

    public RunOrderAdapter(Context c) {
        super(c);
        this.context = c;
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_run_order, null);
            holder.order_type = (ImageView) convertView.findViewById(R.id.iv_run_type);
            holder.mOrderTime = (TextView) convertView.findViewById(R.id.run_order_time);
            holder.mOrderContent = (TextView) convertView.findViewById(R.id.run_content);
            holder.mAddress = (TextView) convertView.findViewById(R.id.tv_address);
            holder.mPayBtn = (TextView) convertView.findViewById(R.id.button);
            holder.mDelteBtn = (TextView) convertView.findViewById(R.id.tv_order_delete);

            holder.mAddressDesc = (TextView) convertView.findViewById(R.id.tv_address_desc);
            holder.mProductDesc = (TextView) convertView.findViewById(R.id.tv_product_desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Data item = datas.get(position);

        // Any type other than "buy" gets the send icon and the pick-up labels.
        if (item.type.equals("buy")) {
            holder.order_type.setImageResource(R.mipmap.icon_help_buy);
            holder.mProductDesc.setText("购货商品 :");
            holder.mAddressDesc.setText("购货地址 :");
        } else {
            holder.order_type.setImageResource(R.mipmap.icon_help_send);
            holder.mProductDesc.setText("取货商品 :");
            holder.mAddressDesc.setText("取货地址 :");
        }

        String orderTime = Utils.convertDate(item.time, "yyyy-MM-dd HH:mm");
        holder.mOrderTime.setText(orderTime);
        holder.mOrderContent.setText(item.intro);

        // The branch order matters: status 0 with pay_status 0 wins first. Status 5 only gets the
        // balance action for "buy", so a status-5 order of another type falls through to the
        // status label.
        if (item.order_status == 0 && item.pay_status == 0) {
            holder.mPayBtn.setBackgroundResource(R.drawable.bg_btn_redcolor);
            holder.mPayBtn.setVisibility(View.VISIBLE);
            holder.mPayBtn.setText("去支付");
            holder.mPayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The amounts arrive as strings and are parsed on click, an empty one counting
                    // as 0. The total is the errand fee plus the guarantee: "10" and "20.5" give
                    // 30.5.
                    Double totalMoney = Double.parseDouble(Utils.isEmpty(item.paotui_amount) ? "0" : item.paotui_amount) + Double.parseDouble(Utils.isEmpty(item.danbao_amount) ? "0" : item.danbao_amount);
                    Intent intent = new Intent(context, RunOrderPayActivity.class);
                    intent.putExtra("type", "total");
                    intent.putExtra("total_price", totalMoney);
                    intent.putExtra("paotui_id", item.paotui_id);
                    context.startActivity(intent);
                }
            });
        } else if (item.order_status == 5 && item.type.equals("buy")) {
            holder.mPayBtn.setBackgroundResource(R.drawable.bg_btn_redcolor);
            holder.mPayBtn.setVisibility(View.VISIBLE);
            holder.mPayBtn.setText("支付尾款");
            holder.mPayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, RunOrderPayActivity.class);
                    // Balance is the settlement minus the guarantee already paid: "50" and "30"
                    // give 20.0. No empty-string default is applied here, so both must be numeric
                    // strings.
                    Double extraMoney = Double.parseDouble(item.jiesuan_amount) - Double.parseDouble(item.danbao_amount);
                    intent.putExtra("type", "extra");
                    intent.putExtra("extra_price", extraMoney);
                    intent.putExtra("paotui_id", item.paotui_id);
                    context.startActivity(intent);
                }
            });
        } else if (item.order_status == 4) {
            holder.mPayBtn.setBackgroundResource(R.drawable.bg_btn_redcolor);
            holder.mPayBtn.setVisibility(View.VISIBLE);
            holder.mPayBtn.setText("确认订单");
            holder.mPayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is the list index at bind time; confirmOrder removes that index on
                    // success.
                    confirmOrder(item.paotui_id, position);
                }
            });
        } else {
            // Only the text and background change here, and visibility is left as the view already
            // had it.
            holder.mPayBtn.setText(item.order_status_label);
            holder.mPayBtn.setBackgroundResource(R.drawable.gray_btn_bg);
            // a recycled view may still carry another order's action
            holder.mPayBtn.setOnClickListener(null);
        }

        // An empty address leaves whatever text the view already holds.
        if (!Utils.isEmpty(item.o_addr)) {
            holder.mAddress.setText(item.o_addr);
        }

        // Cancel is offered for status 0 whether the order is unpaid (0) or paid (1), and is
        // hidden in every other case.
        if (item.order_status == 0 && (item.pay_status == 0 || item.pay_status == 1)) {
            holder.mDelteBtn.setVisibility(View.VISIBLE);
            holder.mDelteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCancle(item.paotui_id, position);
                }
            });
        } else {
            holder.mDelteBtn.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Posts the order id to "paotui/set_ok". On success it drops the row at position from datas
     * and redraws the list.
     */
    public void confirmOrder(String run_id, final int position) {
        ProgressHUD.showLoadingMessage(context, "正在确认订单...", false);

        JSONObject obj = new JSONObject();
        // If put throws, the error is only printed and the request goes out with an empty JSON
        // object.
        try {
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        // The arguments are the endpoint, the client and platform constants, version "1.0", the
        // login token, the city id and the JSON payload.
        ApiModule.apiService().requestNeedData("paotui/set_ok", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                // The cookie is taken only from the first response that arrives while none is
                // stored, and later responses do not replace it.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }

                // An error value of "0" means success; any other value shows the server's message
                // and keeps the row.
                if (jhRepo.error.equals("0")) {
                    Toast.makeText(context, "订单确认成功", Toast.LENGTH_SHORT).show();
                    // Removal uses the index captured when the button was bound, then redraws the
                    // list.
                    datas.remove(position);
                    RunOrderAdapter.this.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure only logs and hides the spinner, and the list stays as it was.
                Log.e("++++RetrofitError+++", error + "");
                ProgressHUD.dismiss();
            }
        });
    }

    /**
     * Same flow as confirmOrder, but posts to "paotui/cancel" and reports a cancel on success.
     */
    private void requestCancle(String run_id, final int position) {
        ProgressHUD.showLoadingMessage(context, "正在取消订单...", false);

        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        ApiModule.apiService().requestNeedData("paotui/cancel", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }

                // Success is again error "0", after which the cancelled row is removed by its
                // bound index.
                if (jhRepo.error.equals("0")) {
                    Toast.makeText(context, "退单成功", Toast.LENGTH_SHORT).show();
                    datas.remove(position);
                    RunOrderAdapter.this.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed cancel request only logs the error and closes the spinner, with no
                // message shown to the user.
                Log.e("++++RetrofitError+++", error + "");
                ProgressHUD.dismiss();
            }
        });
    }

    private final class ViewHolder {
        private TextView mOrderTime, mOrderContent, mAddress, mPayBtn, mDelteBtn, mAddressDesc, mProductDesc;
        private ImageView order_type;
    }
}
