package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK (which can't be had): a WeChat pay request with the parameters that
 * the shop's server signed. The stand-in's IWXAPI.sendReq does not take it (WeChat pay can't be
 * had), so nothing is paid.
 */
public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
