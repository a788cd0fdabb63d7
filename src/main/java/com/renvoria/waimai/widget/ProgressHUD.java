package com.renvoria.waimai.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * The app-wide loading indicator: one progress dialog at a time while a request runs, and a toast
 * for a failed one (which also closes the loading dialog).
 */
public class ProgressHUD {
	private static final String TAG = "ProgressHUD";
	private static ProgressDialog sLoading;

	/**
	 * Shows the message in a loading dialog, closing any one already showing. With cancelable
	 * false the back key does not close it.
	 */
	public static void showLoadingMessage(Context context, String message, boolean cancelable) {
		dismiss();
		if (context == null
				|| context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		try {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			sLoading = dialog;
		} catch (RuntimeException e) {
			// a context without a window (BadTokenException) shows no dialog
			Log.w(TAG, "loading message not shown: " + e);
		}
	}

	/**
	 * Closes the loading dialog and shows the message as a toast.
	 */
	public static void showErrorMessage(Context context, String message) {
		dismiss();
		if (context == null) {
			return;
		}
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Closes the loading dialog; does nothing when none is showing.
	 */
	public static void dismiss() {
		ProgressDialog dialog = sLoading;
		sLoading = null;
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// its activity is already gone
			}
		}
	}
}
