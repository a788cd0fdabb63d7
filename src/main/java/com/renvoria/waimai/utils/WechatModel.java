package com.renvoria.waimai.utils;

import com.renvoria.waimai.model.WechatRepo;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * WeChat's OAuth server (retrofit 1): the access token for a sign-in code, a fresh access token
 * for a refresh token, and the user's profile. Its address comes from the system property
 * waimai.wechat, else WeChat's own.
 */
public class WechatModel {
	/** The system property that points the app at an OAuth server. */
	public static final String SETTING = "waimai.wechat";
	public static final String DEFAULT_URL = "https://api.weixin.qq.com";

	public interface WechatService {
		@GET("/sns/oauth2/access_token")
		void requestAccessWechat(@Query("appid") String appid, @Query("secret") String secret,
				@Query("code") String code, @Query("grant_type") String grantType,
				Callback<WechatRepo> callback);

		@GET("/sns/oauth2/refresh_token")
		void requestRefresWechat(@Query("appid") String appid, @Query("grant_type") String grantType,
				@Query("refresh_token") String refreshToken, Callback<WechatRepo> callback);

		@GET("/sns/userinfo")
		void requestUserInfo(@Query("access_token") String accessToken, @Query("openid") String openid,
				Callback<WechatRepo> callback);
	}

	private static WechatService service;
	private static String serviceUrl;

	public static WechatService apiService() {
		String url = System.getProperty(SETTING, DEFAULT_URL);
		if (service == null || !url.equals(serviceUrl)) {
			serviceUrl = url;
			service = new RestAdapter.Builder().setEndpoint(url).build().create(WechatService.class);
		}
		return service;
	}
}
