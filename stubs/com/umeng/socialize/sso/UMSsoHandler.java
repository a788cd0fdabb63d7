package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

/** Stand-in for the Umeng share SDK (which can't be had): a platform's handler, known by its request code. */
public abstract class UMSsoHandler {
	public abstract int getRequestCode();

	public abstract SHARE_MEDIA getTargetPlatform();

	/** Makes the handler known to the SDK, so that shares to its platform can go out. */
	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}
}
