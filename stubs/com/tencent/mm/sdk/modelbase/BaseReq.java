package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK (which can't be had): a request that the app sends to WeChat.
 * Only the members that the app uses.
 */
public abstract class BaseReq {
	public String transaction;
	public String openId;

	/** The kind of request (see ConstantsAPI in the real SDK). */
	public abstract int getType();
}
