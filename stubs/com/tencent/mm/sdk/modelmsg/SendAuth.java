package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK (which can't be had): sign-in with WeChat. The app sends a Req; the
 * answer (a Resp with the authorization code) comes back to the app's WXEntryActivity.
 */
public final class SendAuth {
	public static final int TYPE = 1;

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		/** The authorization code, exchanged for an access token at the OAuth server. */
		public String code;
	}
}
