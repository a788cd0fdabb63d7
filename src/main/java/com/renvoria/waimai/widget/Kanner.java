/*
 * Shows a banner of images in a pager that fills the frame, with a row of dots drawn over its
 * bottom edge. setImagesRes and setImagesUrl each build one ImageView per entry and hand them to
 * setImages. setImages fills the shared mImages list, makes one dot per image and gives the pager
 * a fresh adapter that reads that list. A page change, whether from a swipe or from the timer,
 * lights the matching dot. While the view is attached to a window, a runnable that reposts itself
 * moves to the next page every TURN_MILLIS.
 */
package com.renvoria.waimai.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvoria.waimai.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner: a pager of images (bundled ones, or loaded from the server's urls) with a row of
 * dots under it that marks the page shown; it turns to the next page every few seconds while it
 * is on screen.
 */
public class Kanner extends FrameLayout {
	/**
	 * The gap between two turns, and also the wait before the first turn after the view is
	 * attached.
	 */
	private static final long TURN_MILLIS = 4000;

	private final ViewPagerForViewPager mPager;
	private final LinearLayout mDots;
	/**
	 * The adapter and mTurn both read this one list, so setImages changes its contents in place
	 * and never swaps it for another list.
	 */
	private final List<ImageView> mImages = new ArrayList<ImageView>();

	/**
	 * With 3 images on page 2, (2 + 1) % 3 = 0, so the pager wraps back to the first page; with 0
	 * or 1 images it only schedules itself again.
	 */
	private final Runnable mTurn = new Runnable() {
		@Override
		public void run() {
			if (mImages.size() > 1) {
				mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mImages.size());
			}
			// Posting itself again keeps the cycle running until removeCallbacks in
			// onDetachedFromWindow drops the pending post.
			postDelayed(this, TURN_MILLIS);
		}
	};

	public Kanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPager = new ViewPagerForViewPager(context);
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mDots = new LinearLayout(context);
		mDots.setGravity(Gravity.CENTER);
		LayoutParams dotsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM);
		dotsParams.bottomMargin = dp(6);
		addView(mDots, dotsParams);
		// Swipes and the timer's setCurrentItem both arrive here, so the dots follow the page
		// either way.
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	/** Shows the bundled images. */
	public void setImagesRes(int[] images) {
		List<ImageView> views = new ArrayList<ImageView>();
		for (int res : images) {
			ImageView view = newImage();
			view.setImageResource(res);
			views.add(view);
		}
		setImages(views);
	}

	/** Shows the images at these urls, each loaded in the background. */
	public void setImagesUrl(String[] urls) {
		List<ImageView> views = new ArrayList<ImageView>();
		for (String url : urls) {
			ImageView view = newImage();
			Utils.displayImage(url, view);
			views.add(view);
		}
		setImages(views);
	}

	/**
	 * The list is refilled before the adapter is set, so getCount already sees the new size; the
	 * dot count always equals the image count.
	 */
	private void setImages(List<ImageView> views) {
		mImages.clear();
		mImages.addAll(views);
		mDots.removeAllViews();
		for (int i = 0; i < mImages.size(); i++) {
			// A dot gets no colour here; showDot paints every dot.
			View dot = new View(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
			params.leftMargin = params.rightMargin = dp(3);
			mDots.addView(dot, params);
		}
		// instantiateItem adds the very ImageView kept in mImages and destroyItem takes it out
		// again, so each image is in the pager at most once.
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mImages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView view = mImages.get(position);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// The first dot is lit here without waiting for a page-change callback to do it.
		showDot(0);
	}

	private void showDot(int position) {
		for (int i = 0; i < mDots.getChildCount(); i++) {
			// The dot for the current page is opaque white; the others are semi-transparent white.
			mDots.getChildAt(i).setBackgroundColor(i == position ? 0xFFFFFFFF : 0x88FFFFFF);
		}
	}

	private ImageView newImage() {
		ImageView view = new ImageView(getContext());
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return view;
	}

	/**
	 * Rounds to the nearest pixel: at density 1.5, dp(6) is 6 × 1.5 + 0.5 = 9.5, which truncates
	 * to 9.
	 */
	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first means attaching twice still leaves only one pending turn.
		removeCallbacks(mTurn);
		postDelayed(mTurn, TURN_MILLIS);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTurn);
		super.onDetachedFromWindow();
	}
}
