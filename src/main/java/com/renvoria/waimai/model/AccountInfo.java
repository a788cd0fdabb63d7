package com.renvoria.waimai.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.renvoria.waimai.utils.WaiMaiApplication;

/**
 * Keeps the logged-in member (a UserInfos) across restarts: stored as JSON by Gson in the
 * SharedPreferences of the application (WaiMaiApplication). A member is logged in while the stored
 * one has a token.
 */
public class AccountInfo {
	private static final String PREFS_NAME = "account";
	private static final String KEY_ACCOUNT = "user_infos";

	private static AccountInfo instance;
	private final Gson gson = new Gson();

	private AccountInfo() {
	}

	public static synchronized AccountInfo getInstance() {
		if (instance == null) {
			instance = new AccountInfo();
		}
		return instance;
	}

	/**
	 * Read anew on each call, so the preferences are always those of the running application.
	 */
	private SharedPreferences preferences() {
		return WaiMaiApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Stores the member, replacing the one stored before. */
	public void saveAccount(UserInfos user) {
		preferences().edit().putString(KEY_ACCOUNT, gson.toJson(user)).apply();
	}

	/**
	 * The stored member, read afresh each time (changes to it count only once saved again); an
	 * empty UserInfos when nothing is stored. Never null.
	 */
	public UserInfos loadAccount() {
		String json = preferences().getString(KEY_ACCOUNT, null);
		return json == null ? new UserInfos() : gson.fromJson(json, UserInfos.class);
	}

	/** Whether a member with a token is stored. */
	public boolean isLogin() {
		String token = loadAccount().token;
		return token != null && token.length() > 0;
	}

	/** Forgets the stored member (logout). */
	public void clearAccount() {
		preferences().edit().remove(KEY_ACCOUNT).apply();
	}
}
