package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK (which can't be had): WeChat's answer to a request, as
 * IWXAPI.handleIntent hands it to the app's IWXAPIEventHandler. errCode 0 is success.
 */
public abstract class BaseResp {
	/** The error codes that an answer carries. */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
