package com.renvoria.waimai.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * The wait after asking for an sms code: while it runs the code button is disabled and shows the
 * seconds left ("59秒"); at the end it is enabled again with its own text back.
 */
public class TimeCount extends CountDownTimer {
	private final Button button;
	private CharSequence buttonText;
	private boolean counting;

	public TimeCount(long millisInFuture, long countDownInterval, Button button, Context context) {
		super(millisInFuture, countDownInterval);
		this.button = button;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (!counting) {
			counting = true;
			buttonText = button.getText();
			button.setEnabled(false);
		}
		button.setText((millisUntilFinished + 999) / 1000 + "秒");
	}

	@Override
	public void onFinish() {
		if (counting) {
			button.setText(buttonText);
		}
		counting = false;
		button.setEnabled(true);
	}
}
