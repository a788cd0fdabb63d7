package com.renvoria.waimai.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.renvoria.waimai.utils.WaiMaiApplication;

/**
 * Keeps the device's Storage (the carts kept per shop) as JSON in the app's preferences.
 */
public class StorageInfo {
	private static final String PREFS = "storage";
	private static final String KEY = "storage";
	private static StorageInfo instance;

	public static synchronized StorageInfo getInstance() {
		if (instance == null) {
			instance = new StorageInfo();
		}
		return instance;
	}

	private SharedPreferences prefs() {
		return WaiMaiApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Whether a Storage has been saved. */
	public boolean isExist() {
		return prefs().contains(KEY);
	}

	public Storage loadStorage() {
		Storage storage = new Gson().fromJson(prefs().getString(KEY, null), Storage.class);
		return storage == null ? new Storage() : storage;
	}

	public void saveStorage(Storage storage) {
		prefs().edit().putString(KEY, new Gson().toJson(storage)).apply();
	}
}
