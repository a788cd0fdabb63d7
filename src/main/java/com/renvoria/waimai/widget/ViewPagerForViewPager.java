package com.renvoria.waimai.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * A ViewPager that sits inside another scrolling view (a ScrollView, an outer pager): while the
 * user drags it, it asks its parents not to take the touch, so a sideways swipe turns its pages
 * instead of scrolling the page around it.
 */
public class ViewPagerForViewPager extends ViewPager {

	public ViewPagerForViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		getParent().requestDisallowInterceptTouchEvent(
				action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
		return super.dispatchTouchEvent(ev);
	}
}
