package com.renvoria.waimai.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvoria.waimai.wxapi.OnWheelChangedListener;
import com.renvoria.waimai.wxapi.OnWheelScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker (a CycleWheelView) that reports to the wheel listeners of wxapi: each
 * OnWheelChangedListener hears every change of the current item (old and new index), each
 * OnWheelScrollListener the start and the end of a scroll.
 */
public class WheelView extends CycleWheelView {
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	public int getCurrentItem() {
		return getSelection();
	}

	public void setCurrentItem(int index) {
		setSelection(index);
	}

	@Override
	protected void onWheelSelected(int oldIndex, int newIndex) {
		super.onWheelSelected(oldIndex, newIndex);
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldIndex, newIndex);
		}
	}

	@Override
	protected void onWheelScrolling(boolean started) {
		for (OnWheelScrollListener listener : scrollingListeners) {
			if (started) {
				listener.onScrollingStarted(this);
			} else {
				listener.onScrollingFinished(this);
			}
		}
	}
}
