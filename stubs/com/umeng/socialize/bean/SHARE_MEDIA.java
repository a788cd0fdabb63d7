package com.umeng.socialize.bean;

/** Stand-in for the Umeng share SDK (which can't be had): the platforms a share goes to. */
public enum SHARE_MEDIA {
	/** A WeChat friend. */
	WEIXIN,
	/** WeChat moments. */
	WEIXIN_CIRCLE
}
