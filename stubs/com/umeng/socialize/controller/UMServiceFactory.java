package com.umeng.socialize.controller;

/** Stand-in for the Umeng share SDK (which can't be had): hands out the share service. */
public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
