/*
 * Takes a payment password for a given trade number and amount and submits it to payment/paymoney.
 * Pay, cancel and forgot-password taps share one click handler; pay first checks that the field is
 * not empty, and then requestPay sends trade_no and passwd as JSON. On a success code the
 * OnPayListener is told and the dialog closes; on an error code the server message is shown as a
 * toast and the dialog stays open for another try.
 */
package com.renvoria.waimai.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.MdyPwdActivity;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PayBalanceDialog extends Dialog implements View.OnClickListener {
    Context context;
    Button mPayBtn;
    Button mCancleBtn;
    TextView mForgetPassTv;
    TextView mPriceTv;
    TextView mOrderidTv;
    EditText mEditEt;
    String trade_no,js_price;
    String password;
    OnPayListener payListener ;
    /**
     * The trade number and price are only displayed and sent, and initView reads them during
     * onCreate, so they must be supplied here.
     */
    public PayBalanceDialog(Context context, String trade_no,String js_price,OnPayListener payListener) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.trade_no = trade_no;
        this.js_price = js_price;
        this.payListener = payListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_balance);
        initView();
    }

    private void initView() {
        mPayBtn = (Button) findViewById(R.id.pay_balance_pay);
        mCancleBtn = (Button) findViewById(R.id.pay_balance_cancle);
        mForgetPassTv = (TextView) findViewById(R.id.pay_balance_forgetpass);
        mPriceTv = (TextView) findViewById(R.id.pay_balance_price);
        mOrderidTv = (TextView) findViewById(R.id.pay_balance_orderid);
        mEditEt = (EditText) findViewById(R.id.pay_balance_edit);

        // The price is shown with a yuan sign in front and no other formatting, and the trade
        // number is shown exactly as given.
        mPriceTv.setText("¥"+js_price);
        mOrderidTv.setText("订单号："+trade_no);
        mPayBtn.setOnClickListener(this);
        mCancleBtn.setOnClickListener(this);
        mForgetPassTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pay_balance_forgetpass:
                // Opens the password-change screen from the dialog's context while the dialog
                // itself stays open.
                Intent i = new Intent();
                i.setClass(context, MdyPwdActivity.class);
                context.startActivity(i);
                break;
            case R.id.pay_balance_cancle:
                dismiss();
                break;
            case R.id.pay_balance_pay:
                // The password is read at tap time and kept in a field so requestPay can put it
                // into the body.
                password = mEditEt.getText().toString();
               if(Utils.isEmpty(password)){
                   Toast.makeText(context,"密码为空，请输入密码",Toast.LENGTH_SHORT).show();
               }else{
                   requestPay();
               }
                break;
        }
    }
    private void requestPay(){
        // A JSONException here is only printed, and the body is still sent with whatever keys were
        // put before it.
        JSONObject obj = new JSONObject();
        try {
            obj.put("trade_no",trade_no);
            obj.put("passwd",password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = obj.toString();
        ApiModule.apiService().requestNeedData("payment/paymoney", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, json, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // Cookies from the first response are stored application-wide; once the store is
                // set, later responses leave it as it is.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                if (jhRepo.error.equals("0")) {
                   // The listener is called only from here and only with true, so a rejected
                   // payment never reaches it.
                   payListener.onFinish(true);
                    dismiss();
                } else {
                    Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
    /**
     * Implemented by the caller to learn that a payment went through.
     */
    public interface OnPayListener{
        void onFinish(boolean isSuccess);
    }
}
