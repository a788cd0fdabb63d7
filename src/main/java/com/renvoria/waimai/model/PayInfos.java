package com.renvoria.waimai.model;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat pay's parameters for one pending payment, as the server's wxpay answer carries them
 * (data.payinfo): WaiMaiPay puts them into WeChat's pay request.
 */
public class PayInfos {
	public String appid;
	public String partnerid;
	public String prepayid;
	public String noncestr;
	public String timestamp;
	@SerializedName("package")
	public String packageValue;
	public String sign;
}
