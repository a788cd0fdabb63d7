/*
 * Builds a two-button confirmation dialog in the DialogTheme style. The constructor binds the
 * views, and the chained setters fill caption, message and buttons before the dialog is shown.
 * Each bound button runs its listener first and then dismisses the dialog, so callers need not
 * close it.
 */
package com.renvoria.waimai.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvoria.waimai.R;

/**
 * Asks the user to confirm: a caption, an optional message and two buttons. A tap on either button
 * tells its listener (if any) and closes the dialog.
 */
public class ConfirmDialog extends Dialog {
	private final TextView mCaptionTv;
	private final TextView mMessageTv;
	private final Button mNegativeBtn;
	private final Button mPositiveBtn;

	public ConfirmDialog(Context context) {
		super(context, R.style.DialogTheme);
		setContentView(R.layout.dialog_confirm);
		mCaptionTv = (TextView) findViewById(R.id.confirm_caption);
		mMessageTv = (TextView) findViewById(R.id.confirm_message);
		mNegativeBtn = (Button) findViewById(R.id.confirm_negative);
		mPositiveBtn = (Button) findViewById(R.id.confirm_positive);
		// The message stays hidden until setMessage is called, so a dialog without one shows only
		// the caption and buttons.
		mMessageTv.setVisibility(View.GONE);
	}

	public ConfirmDialog setCaption(String caption) {
		mCaptionTv.setText(caption);
		return this;
	}

	public ConfirmDialog setMessage(String message) {
		mMessageTv.setText(message);
		mMessageTv.setVisibility(View.VISIBLE);
		return this;
	}

	public ConfirmDialog setNegativeButton(String text, View.OnClickListener listener) {
		bind(mNegativeBtn, text, listener);
		return this;
	}

	public ConfirmDialog setPositiveButton(String text, View.OnClickListener listener) {
		bind(mPositiveBtn, text, listener);
		return this;
	}

	/**
	 * A button never passed here has no click listener, so tapping it leaves the dialog open.
	 */
	private void bind(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener still lets the tap close the dialog.
				if (listener != null) {
					listener.onClick(v);
				}
				dismiss();
			}
		});
	}
}
