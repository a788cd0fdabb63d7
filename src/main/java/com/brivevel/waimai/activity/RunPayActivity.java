/*
 * Base screen that creates one RunPay on the first pay call and reuses it, keeping the first
 * call's listener for later payments.
 */
package com.brivevel.waimai.activity;

import com.renvoria.waimai.BaseFragmentActivity;
import com.renvoria.waimai.utils.RunPay;

public class RunPayActivity extends BaseFragmentActivity {


    private RunPay pay;

    public void pay(String orderid, float price, int type,RunPay.OnPayListener listener) {
        if (pay == null) {
            pay = new RunPay(this, listener);
        }
        pay.pay(orderid, price,type);
    }

}
