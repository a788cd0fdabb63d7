package com.umeng.socialize.bean;

/** Stand-in for the Umeng share SDK (which can't be had): the result codes a share reports. */
public class StatusCode {
	public static final int ST_CODE_SUCCESSED = 200;
	/** No handler was added (UMWXHandler.addToSocialSDK) for the platform. */
	public static final int ST_CODE_ERROR = 40000;
}
