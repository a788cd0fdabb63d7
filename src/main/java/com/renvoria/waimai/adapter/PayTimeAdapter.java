package com.renvoria.waimai.adapter;

import android.content.Context;

import java.util.Arrays;

/**
 * The fixed time labels of PayDialog, one text row each (as TimeAdapter draws them), in the order of
 * the array it is given.
 */
public class PayTimeAdapter extends TimeAdapter {

	public PayTimeAdapter(Context context, String[] infos) {
		super(context, Arrays.asList(infos));
	}
}
