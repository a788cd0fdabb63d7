package com.renvoria.waimai.utils;

import com.renvoria.waimai.model.JHRepo;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The shop server's api: every call is a form post to api.php (Global.API_URL) naming the api, the
 * client, its version, the member's token and city, and for requestNeedData a JSON string of the
 * api's parameters. The answer is {error, message, data}. The cookie that WaiMaiApplication keeps is
 * sent back with each call.
 */
public class ApiModule {

	public interface ApiService {
		@FormUrlEncoded
		@POST("/")
		void requestData(@Field("API") String api, @Field("CLIENT_API") String custom,
				@Field("CLIENT_OS") String os, @Field("CLIENT_VER") String version,
				@Field("TOKEN") String token, @Field("CITY_ID") String cityId,
				Callback<JHRepo> callback);

		@FormUrlEncoded
		@POST("/")
		void requestNeedData(@Field("API") String api, @Field("CLIENT_API") String custom,
				@Field("CLIENT_OS") String os, @Field("CLIENT_VER") String version,
				@Field("TOKEN") String token, @Field("CITY_ID") String cityId,
				@Field("data") String data, Callback<JHRepo> callback);
	}

	private static ApiService service;
	private static String serviceUrl;

	public static ApiService apiService() {
		if (service == null || !Global.API_URL.equals(serviceUrl)) {
			serviceUrl = Global.API_URL;
			service = new RestAdapter.Builder().setEndpoint(serviceUrl)
					.setRequestInterceptor(new RequestInterceptor() {
						@Override
						public void intercept(RequestFacade request) {
							if (WaiMaiApplication.cookieStore != null) {
								request.addHeader("Cookie", WaiMaiApplication.cookieStore);
							}
						}
					}).build().create(ApiService.class);
		}
		return service;
	}
}
