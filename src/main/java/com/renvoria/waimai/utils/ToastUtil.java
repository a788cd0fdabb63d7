/*
 * Shows a message as a short toast, always built on the passed context's application context.
 */
package com.renvoria.waimai.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short toast.
 */
public class ToastUtil {

	public static void show(Context context, String message) {
		// A null context throws a NullPointerException before any toast is made.
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
}
