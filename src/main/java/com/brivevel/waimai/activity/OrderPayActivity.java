/*
 * Lets the user pay one order, whose id and amount arrive as intent extras, by choosing a method
 * from a list. The choice is read from the shared Global.position when the pay button is pressed.
 * Values 1 and 2 go through the inherited pay method with the amount converted to a float, while
 * any other nonzero value asks the server for a balance trade number and opens a balance-payment
 * dialog. Value 0 only shows a toast asking the user to pick a method.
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
import com.renvoria.waimai.activity.PayActivity;
import com.renvoria.waimai.adapter.OrderPayAdapter;
import com.renvoria.waimai.dialog.PayBalanceDialog;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.utils.WaiMaiPay;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderPayActivity extends PayActivity implements View.OnClickListener {

    private ImageView mBackIv;
    private TextView mTitleTv,mDiscountTv,mOrderidTv;
    ListView mListView;
    OrderPayAdapter orderPayAdapter;
    Button mPayBtn;
    /**
     * The label and icon arrays are parallel; the adapter pairs them by index, so both must keep
     * the same length and order.
     */
    String infos[] = {"支付宝","微信","余额"};
    int imags[] = {R.mipmap.icon_zhifubao,R.mipmap.icon_wechat,R.mipmap.icon_pay_balance};
    String order_id,js_price;
    /**
     * Amount passed to the inherited pay call, converted from the js_price string on each press.
     */
    float tmoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderpay);
        Intent i = getIntent();
        js_price = i.getExtras().getString("js_price");
        order_id = i.getExtras().getString("order_id");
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
        mOrderidTv.setText("订单编号："+order_id);
        // The amount is shown exactly as the string received in the intent.
        mDiscountTv.setText("¥"+js_price);
        // This later call is the title that is actually shown.
        mTitleTv.setText("支付订单");
        orderPayAdapter = new OrderPayAdapter(this,infos);
        orderPayAdapter.setImags(imags);
        mListView.setAdapter(orderPayAdapter);
        mBackIv.setOnClickListener(this);
        mPayBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.order_pay_btn:
                // Global.position is shared state set outside this class; 0 is treated as no
                // method chosen.
                if(Global.position == 0){
                    Toast.makeText(OrderPayActivity.this, "请先选择支付方式", Toast.LENGTH_SHORT).show();
                }else if(Global.position == 1){
                    tmoney = Utils.toFloat(js_price);
                    Pay(tmoney,1);
                }else if(Global.position == 2){
                    tmoney = Utils.toFloat(js_price);
                    Pay(tmoney,2);
                }else{
                    // Every other value goes to the balance route, which sends the order id with
                    // code "money".
                    request("payment/order", order_id, "money");
                }
                break;
        }
    }

    /**
     * Wraps the inherited pay call; on success it raises the shared cart-refresh flag and closes
     * this screen, and on failure it leaves the user here to try again.
     */
    private void Pay(float tmoney,int type) {
        pay(order_id, tmoney, type, new WaiMaiPay.OnPayListener() {
            @Override
            public void onFinish(boolean success) {
                if (success) {
                    Global.SHOPCART_REFRESH = true;
                    finish();
                }
            }
        });
    }

    /**
     * Requests a trade number for the order and, on an error code of "0", opens the balance
     * dialog; any other code shows the server message.
     */
    private void request(String api, String order_id, final String code) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("order_id", order_id);
            obj.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new retrofit.Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // Stores the cookie string only if none has been captured yet.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                if (jhRepo.error.equals("0")) {
                    // The dialog receives the trade number from this reply together with the
                    // original price string and reports the outcome back through onFinish.
                    PayBalanceDialog payBalanceDialog = new PayBalanceDialog(OrderPayActivity.this, jhRepo.data.trade_no, js_price, new PayBalanceDialog.OnPayListener() {
                        @Override
                        public void onFinish(boolean success) {
                            if (success) {
                                Toast.makeText(OrderPayActivity.this,"余额支付成功",Toast.LENGTH_SHORT).show();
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
                // A network failure is only logged; the user gets no message and stays on this
                // screen.
                Log.e("++++RetrofitError+++",error+"");
            }
        });
    }
}
