/*
 * Base activity for run-order payment that hands each pay request to one RunPay it keeps.
 */
package com.renvoria.waimai.activity;

import com.renvoria.waimai.BaseFragmentActivity;
import com.renvoria.waimai.utils.RunPay;

/**
 * 跑腿支付公共类
 */
public class RunPayActivity extends BaseFragmentActivity {
    private RunPay pay;

    public void pay(String ids, float money, int type, RunPay.OnPayListener listener) {
        // The RunPay is created on the first call with that call's listener, then reused; later
        // listeners are not passed.
        if (pay == null) {
            pay = new RunPay(this, listener);
        }
        pay.pay(ids, money, type);
    }

}
