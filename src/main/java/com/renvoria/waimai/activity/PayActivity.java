/*
 * Base for payment screens: subclasses call pay, which creates one WaiMaiPay on first use and
 * forwards each request to it.
 */
package com.renvoria.waimai.activity;

import com.renvoria.waimai.BaseFragmentActivity;
import com.renvoria.waimai.utils.WaiMaiPay;

public class PayActivity extends BaseFragmentActivity {
	private WaiMaiPay pay;

	public void pay(String orderNo, float payAmount, int payType,
			WaiMaiPay.OnPayListener l) {
		// The listener from the first call stays bound; later listeners are not used.
		if (pay == null) {
			pay = new WaiMaiPay(this, l);
		}
		pay.pay(orderNo, payAmount, payType);
	}

}
