package com.renvoria.waimai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: its labels scroll through a window of wheelSize rows, and the middle row is the
 * selected one. With cycle enabled the labels run round endlessly; otherwise the list stops at its
 * first and last label. When a scroll comes to rest the wheel snaps to the nearest row and tells
 * its listener the label now selected. Rows fade (alphaGradual) the further they are from the
 * middle; the middle row is framed by two dividers on its own solid colour.
 */
public class CycleWheelView extends ListView {

	/** Told the label in the middle whenever a scroll comes to rest on another one. */
	public interface WheelItemSelectedListener {
		void onItemSelected(int position, String label);
	}

	/** A wheel size that isn't an odd number of at least 3 rows. */
	public static class CycleWheelViewException extends Exception {
		private static final long serialVersionUID = 1L;

		public CycleWheelViewException(String message) {
			super(message);
		}
	}

	private static final int ITEM_HEIGHT_DP = 40;

	private final List<String> mLabels = new ArrayList<String>();
	private final WheelAdapter mAdapter = new WheelAdapter();
	private int mWheelSize = 3;
	private boolean mCycleEnable;
	private int mItemHeight;
	/** The label index in the middle row. */
	private int mSelection;
	private float mAlphaGradual = 0.7f;
	private int mLabelColor = Color.GRAY;
	private int mLabelSelectColor = Color.BLACK;
	private int mSolidColor = Color.WHITE;
	private int mSelectedSolidColor = Color.WHITE;
	private int mDividerColor = Color.LTGRAY;
	private int mDividerHeight = 1;
	private WheelItemSelectedListener mItemSelectedListener;

	public CycleWheelView(Context context) {
		super(context);
		init();
	}

	public CycleWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mItemHeight = (int) (ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
		setVerticalScrollBarEnabled(false);
		setDivider(null);
		setDividerHeight(0);
		setSelector(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
		setBackgroundDrawable(new WheelBackground());
		setAdapter(mAdapter);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					settle();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				refreshRows();
			}
		});
	}

	public void setLabels(List<String> labels) {
		mLabels.clear();
		mLabels.addAll(labels);
		mSelection = 0;
		mAdapter.notifyDataSetChanged();
		setSelection(0);
	}

	/** The number of rows shown: an odd number of at least 3. */
	public void setWheelSize(int wheelSize) throws CycleWheelViewException {
		if (wheelSize < 3 || wheelSize % 2 == 0) {
			throw new CycleWheelViewException("wheel size must be an odd number of at least 3");
		}
		mWheelSize = wheelSize;
		mAdapter.notifyDataSetChanged();
		setSelection(mSelection);
		requestLayout();
	}

	public void setCycleEnable(boolean enable) {
		mCycleEnable = enable;
		mAdapter.notifyDataSetChanged();
		setSelection(mSelection);
	}

	/** Puts the label of that index in the middle row. */
	@Override
	public void setSelection(int selection) {
		if (mLabels.isEmpty()) {
			return;
		}
		selection = ((selection % mLabels.size()) + mLabels.size()) % mLabels.size();
		super.setSelection(firstRowFor(selection));
		select(selection);
	}

	/** The selected label ("" while there are none). */
	public String getSelectLabel() {
		return mLabels.isEmpty() ? "" : mLabels.get(mSelection);
	}

	/** How much a row fades for each row it is away from the middle (1: not at all). */
	public void setAlphaGradual(float alphaGradual) {
		mAlphaGradual = alphaGradual;
		refreshRows();
	}

	public void setDivider(int dividerColor, int dividerHeight) {
		mDividerColor = dividerColor;
		mDividerHeight = dividerHeight;
		invalidate();
	}

	/** The wheel's colour, and that of the middle (selected) row. */
	public void setSolid(int unselectedSolidColor, int selectedSolidColor) {
		mSolidColor = unselectedSolidColor;
		mSelectedSolidColor = selectedSolidColor;
		invalidate();
	}

	public void setLabelColor(int labelColor) {
		mLabelColor = labelColor;
		refreshRows();
	}

	public void setLabelSelectColor(int labelSelectColor) {
		mLabelSelectColor = labelSelectColor;
		refreshRows();
	}

	public void setOnWheelItemSelectedListener(WheelItemSelectedListener listener) {
		mItemSelectedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(mItemHeight * mWheelSize, MeasureSpec.EXACTLY));
	}

	private int half() {
		return mWheelSize / 2;
	}

	/** The list row to show first so that label index sits in the middle row. */
	private int firstRowFor(int index) {
		if (!mCycleEnable) {
			return index;
		}
		int size = mLabels.size();
		int base = (Integer.MAX_VALUE / 2) / size * size;
		return base + index - half();
	}

	/** The label index that list row shows, or -1 for the blank rows around a non-cycling list. */
	private int labelAt(int row) {
		if (mLabels.isEmpty()) {
			return -1;
		}
		if (mCycleEnable) {
			return row % mLabels.size();
		}
		int index = row - half();
		return index >= 0 && index < mLabels.size() ? index : -1;
	}

	private void select(int index) {
		int old = mSelection;
		mSelection = index;
		refreshRows();
		if (old != index && mItemSelectedListener != null) {
			mItemSelectedListener.onItemSelected(index, mLabels.get(index));
		}
	}

	/** Snaps a resting wheel onto whole rows and selects the label in the middle. */
	private void settle() {
		View top = getChildAt(0);
		if (top == null || mLabels.isEmpty()) {
			return;
		}
		int hidden = -top.getTop();
		if (hidden != 0 && hidden != mItemHeight) {
			smoothScrollBy(hidden >= mItemHeight / 2 ? mItemHeight - hidden : -hidden, 100);
			return;
		}
		int first = getFirstVisiblePosition() + (hidden == mItemHeight ? 1 : 0);
		int index = labelAt(first + half());
		if (index >= 0) {
			select(index);
		}
	}

	/** Colours and fades the rows on screen by their distance from the middle row. */
	private void refreshRows() {
		int middle = getHeight() / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child instanceof TextView)) {
				continue;
			}
			int distance = mItemHeight == 0 || getHeight() == 0 ? 0
					: Math.round(Math.abs((child.getTop() + child.getBottom()) / 2 - middle) / (float) mItemHeight);
			style((TextView) child, distance);
		}
	}

	private void style(TextView row, int distance) {
		row.setTextColor(distance == 0 ? mLabelSelectColor : mLabelColor);
		row.setAlpha((float) Math.pow(mAlphaGradual, distance));
	}

	private class WheelAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if (mLabels.isEmpty()) {
				return 0;
			}
			return mCycleEnable ? Integer.MAX_VALUE : mLabels.size() + 2 * half();
		}

		@Override
		public Object getItem(int position) {
			int index = labelAt(position);
			return index < 0 ? "" : mLabels.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) convertView;
			if (row == null) {
				row = new TextView(getContext());
				row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight));
				row.setGravity(Gravity.CENTER);
				row.setTextSize(16);
			}
			row.setText((String) getItem(position));
			int index = labelAt(position);
			style(row, index == mSelection ? 0 : 1);
			return row;
		}
	}

	/** The wheel's solid colour, the middle row's own colour and the two dividers around it. */
	private class WheelBackground extends Drawable {
		private final Paint paint = new Paint();

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			int top = bounds.top + mItemHeight * half();
			paint.setColor(mSolidColor);
			canvas.drawRect(bounds, paint);
			paint.setColor(mSelectedSolidColor);
			canvas.drawRect(bounds.left, top, bounds.right, top + mItemHeight, paint);
			paint.setColor(mDividerColor);
			canvas.drawRect(bounds.left, top, bounds.right, top + mDividerHeight, paint);
			canvas.drawRect(bounds.left, top + mItemHeight - mDividerHeight, bounds.right, top + mItemHeight, paint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
	}
}
