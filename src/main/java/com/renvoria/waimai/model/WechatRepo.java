package com.renvoria.waimai.model;

/**
 * An answer of WeChat's OAuth server (WechatModel): the access token with its refresh token and the
 * user's openid/unionid, or the user's public profile (nickname, head image).
 */
public class WechatRepo {
	public String access_token;
	public String refresh_token;
	public String openid;
	public String unionid;
	public String nickname;
	public String headimgurl;
}
