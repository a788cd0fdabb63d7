package com.umeng.socialize.weixin.controller;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * Stand-in for the Umeng share SDK (which can't be had): the WeChat handler, for friends (request
 * code 10086) or, after setToCircle(true), for moments (10085). Its WeChat api is the WeChat
 * stand-in's; its event handler only logs what WeChat hands back.
 */
public class UMWXHandler extends UMSsoHandler {
	private static final String TAG = "UMWXHandler";
	private final Context context;
	private final String appId;
	private boolean toCircle;
	private IWXAPI api;

	public UMWXHandler(Context context, String appId, String appSecret) {
		this.context = context.getApplicationContext();
		this.appId = appId;
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}

	@Override
	public int getRequestCode() {
		return toCircle ? 10085 : 10086;
	}

	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}

	public IWXAPI getWXApi() {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, appId);
			api.registerApp(appId);
		}
		return api;
	}

	public IWXAPIEventHandler getWXEventHandler() {
		return new IWXAPIEventHandler() {
			@Override
			public void onReq(BaseReq req) {
				Log.i(TAG, "request from WeChat: " + req);
			}

			@Override
			public void onResp(BaseResp resp) {
				Log.i(TAG, "WeChat answered the share: errCode " + resp.errCode);
			}
		};
	}
}
