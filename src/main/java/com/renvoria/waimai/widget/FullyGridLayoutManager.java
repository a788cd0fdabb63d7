package com.renvoria.waimai.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid layout for a RecyclerView that sits inside a scrolling screen: the list takes the height
 * of all its rows and does not scroll by itself, so the screen scrolls it.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

	public FullyGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	@Override
	public boolean canScrollVertically() {
		return false;
	}
}
