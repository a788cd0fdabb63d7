/*
 * Pays for an errand order. The amount and order id are read from the launching intent and shown
 * with a list of three payment choices. On the pay button the choice is taken from the shared
 * Global.position. A value of 0 asks the user to choose first, and 1 or 2 go through the inherited
 * pay helper with that number as the pay type. Any other value posts a "payment/paotui" request
 * and opens a balance-payment dialog with the returned trade number. Both payment paths close the
 * screen only when payment reports success.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.OrderPayAdapter;
import com.renvoria.waimai.dialog.PayBalanceDialog;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.RunPay;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RunOrderPayActivity extends RunPayActivity implements View.OnClickListener {
    private ImageView mBackIv;
    private TextView mTitleTv;
    ListView mListView;
    Button mPayBtn;
    private TextView mDiscountTv, mOrderidTv;
    OrderPayAdapter orderPayAdapter;
    /**
     * Labels here and icons in imags are paired by index for the adapter, so both arrays must keep
     * the same order and length.
     */
    String infos[] = {
            "支付宝",
            "微信",
            "余额"
    };
    int imags[] = {
            R.mipmap.icon_zhifubao,
            R.mipmap.icon_wechat,
            R.mipmap.icon_pay_balance
    };
    String paotui_id;
    double total_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderpay);
        Intent intent=getIntent();
        // A type of "total" charges the "total_price" extra; any other value charges the
        // "extra_price" extra instead.
        String type=intent.getExtras().getString("type");
        System.out.println("type ="+type+"????????????");
        if (type.equals("total")){
            total_price =intent.getExtras().getDouble("total_price");
            System.out.println("total_price   "+total_price+"????????????");
        }else{
            total_price =intent.getExtras().getDouble("extra_price");
            System.out.println("total_price   "+total_price+"????????????");
        }
        paotui_id=intent.getExtras().getString("paotui_id");
        initView();
    }

    private void initView() {
        mBackIv = (ImageView) findViewById(R.id.title_back);
        mTitleTv = (TextView) findViewById(R.id.title_name);
        mDiscountTv = (TextView) findViewById(R.id.order_pay_discount);
        mOrderidTv = (TextView) findViewById(R.id.order_pay_orderid);
        mListView = (ListView) findViewById(R.id.order_pay_listview);
        mPayBtn = (Button) findViewById(R.id.order_pay_btn);
        mTitleTv.setText("订单支付");
        mOrderidTv.setText("订单编号：" + paotui_id);
        mDiscountTv.setText("¥" + total_price);
        // This second title replaces the one set a few lines above, so "支付订单" is what shows.
        mTitleTv.setText("支付订单");
        orderPayAdapter = new OrderPayAdapter(this, infos);
        orderPayAdapter.setImags(imags);
        mListView.setAdapter(orderPayAdapter);
        mBackIv.setOnClickListener(this);
        mPayBtn.setOnClickListener(this);
    }

    /**
     * The charge as a float, converted from the decimal string of total_price by Utils.toFloat
     * just before each helper payment.
     */
    float tmoney;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.order_pay_btn:
                // Global.position is shared state, not a field of this screen; 0 is treated as "no
                // payment method chosen yet".
                if (Global.position == 0) {
                    Toast.makeText(this, "请先选择支付方式", Toast.LENGTH_SHORT).show();

                } else if (Global.position == 1) {

                    tmoney= Utils.toFloat(""+total_price);
                    Pay(tmoney,1);

                } else if (Global.position == 2) {

                    tmoney=Utils.toFloat(""+total_price);
                    Pay(tmoney,2);
                } else {
                    // The "money" code asks the server for a balance trade. No amount is sent
                    // here, and the dialog shows the amount the server returns.
                    request("payment/paotui", paotui_id, "money");
                }
                break;
        }
    }

    private void Pay(float tmoney,int type) {
        System.out.println("paotui_id="+paotui_id);
        pay(paotui_id, tmoney,type,new RunPay.OnPayListener() {
            @Override
            public void onFinish(boolean success) {
                if (success) {
                    // Sets the shared cart-refresh flag before closing, and only after a
                    // successful payment.
                    Global.SHOPCART_REFRESH = true;
                    finish();
                }
            }
        });
    }

    private void request(String api, String order_id, String code) {
        // The body is a JSON string with the order id and the payment code. A failed put is only
        // printed, so the request goes out with whatever fields were added.
        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", order_id);
            obj.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, json, new retrofit.Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // Keeps the cookie from the first response only; later responses never replace a
                // stored value.
                if (WaiMaiApplication.cookieStore == null)
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                // An error value of "0" means success; any other value shows the server's message
                // instead of the dialog.
                if (jhRepo.error.equals("0")) {
                    // The amount is appended to an empty string so the dialog receives it as text
                    // next to the trade number.
                    PayBalanceDialog payBalanceDialog = new PayBalanceDialog(RunOrderPayActivity.this, jhRepo.data.trade_no, jhRepo.data.amount + "", new PayBalanceDialog.OnPayListener() {
                        @Override
                        public void onFinish(boolean success) {
                            if (success) {
                                Toast.makeText(RunOrderPayActivity.this, "余额支付成功", Toast.LENGTH_SHORT).show();
                                // The screen closes only on success; a failed or unfinished
                                // balance payment leaves the pay screen open.
                                finish();
                            }
                        }
                    });
                    payBalanceDialog.show();
                } else {
                    Toast.makeText(getApplicationContext(), jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure is only logged, and the user sees no message.
                Log.e("++++RetrofitError+++", "" + error);
            }
        });
    }
}
