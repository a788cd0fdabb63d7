package com.renvoria.waimai.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a tabbed details screen: a ViewPager that keeps no pages beyond its neighbours (the
 * adapter makes each page when the pager first comes near it). Its page listener is ViewPager's
 * OnPageChangeListener.
 */
public class LazyViewPager extends ViewPager {

	public LazyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
