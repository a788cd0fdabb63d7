package com.renvoria.waimai.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.Locale;

/**
 * The time left to pay an unpaid order: an order may be paid within 30 minutes of being placed.
 * It is given the seconds already passed since then, shows the time left on the pay button
 * ("去支付(29:45)") and tells the listener each tick and, with true, when the time is up.
 */
public class CountDown extends CountDownTimer {
	/** How long an order may stay unpaid, in seconds. */
	public static final long PAY_LIMIT = 1800;

	private final TextView view;
	private final OnTimeCountListener listener;

	/**
	 * Told on each tick (false) and once when the time to pay is up (true).
	 */
	public interface OnTimeCountListener {
		void times(boolean isOver);
	}

	public CountDown(long elapsedSeconds, long countDownInterval, TextView view, Context context,
			OnTimeCountListener listener) {
		super(Math.max(0, PAY_LIMIT - Math.max(0, elapsedSeconds)) * 1000, countDownInterval);
		this.view = view;
		this.listener = listener;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		long seconds = (millisUntilFinished + 999) / 1000;
		view.setText(String.format(Locale.US, "去支付(%02d:%02d)", seconds / 60, seconds % 60));
		if (listener != null) {
			listener.times(false);
		}
	}

	@Override
	public void onFinish() {
		view.setText("去支付(00:00)");
		if (listener != null) {
			listener.times(true);
		}
	}
}
