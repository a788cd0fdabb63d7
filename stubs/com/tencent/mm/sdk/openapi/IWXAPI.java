package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** Stand-in for the WeChat SDK (which can't be had): the app's handle on WeChat. */
public interface IWXAPI {
	boolean registerApp(String appId);

	/** Sends a request to WeChat; its answer comes back to the app's wxapi.WXEntryActivity. */
	boolean sendReq(BaseReq req);

	/** Hands the request or answer that the intent (from WeChat) carries to the handler. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
