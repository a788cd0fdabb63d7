package com.renvoria.waimai.utils;

import android.app.Application;

import com.renvoria.waimai.model.AccountInfo;

/**
 * The application: keeps the session cookie of the shop server (taken from the first answer that
 * carries one), hands its context to the classes that store the account and takes the stored
 * member's token back at start.
 */
public class WaiMaiApplication extends Application {
	public static String cookieStore;
	private static WaiMaiApplication instance;

	public static WaiMaiApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (AccountInfo.getInstance().isLogin()) {
			Global.token = AccountInfo.getInstance().loadAccount().token;
		}
	}
}
