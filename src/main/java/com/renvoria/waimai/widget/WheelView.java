package com.renvoria.waimai.widget;

import android.content.Context;

/**
 * The wheel picker that the wxapi wheel listeners and the errand screen's fields name: a
 * CycleWheelView.
 */
public class WheelView extends CycleWheelView {

	public WheelView(Context context) {
		super(context);
	}
}
