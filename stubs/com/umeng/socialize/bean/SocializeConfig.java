package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng share SDK (which can't be had): the handlers added for the platforms (by
 * request code) and the platform of the latest share, which the app's wxapi.WXEntryActivity asks
 * for.
 */
public class SocializeConfig {
	private static final SocializeConfig CONFIG = new SocializeConfig();
	private static SHARE_MEDIA selected;
	private final Map<Integer, UMSsoHandler> handlers = new HashMap<Integer, UMSsoHandler>();

	public static SocializeConfig getSocializeConfig() {
		return CONFIG;
	}

	/** The platform of the latest share, or null before any. */
	public static SHARE_MEDIA getSelectedPlatfrom() {
		return selected;
	}

	public static void setSelectedPlatfrom(SHARE_MEDIA platform) {
		selected = platform;
	}

	public synchronized void setSsoHandler(UMSsoHandler handler) {
		handlers.put(handler.getRequestCode(), handler);
	}

	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		return handlers.get(requestCode);
	}
}
