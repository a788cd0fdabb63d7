/*
 * Shows one order in two swipeable tabs, a schedule fragment and a details fragment, both built
 * for the order_id taken from the launching intent. The tab labels and their underline images
 * follow the pager: tapping a label moves the pager, and every page change recolors the labels and
 * moves the underline through setTabTitleColor and show.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.BaseFragmentActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.PagerAdapter;
import com.renvoria.waimai.fragment.OrderDetailsFragment;
import com.renvoria.waimai.fragment.OrderScheduleFragment;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailsActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	String order_id;
	private ImageView mBackIv;
	private TextView mTitleTv;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private List<String> titleList = new ArrayList<String>();
	ViewPager mViewPager;
	TextView allText;
	ImageView all_text_bottom;
	ImageView prepay_text_bottom;
	TextView prePayText;

	/**
	 * Index of the page shown first; it is read only once, at the end of initView, so setNum
	 * changes the start page only if it runs before that.
	 */
	private int NUM = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details);
		Intent i = getIntent();
		// The launching intent must carry extras, such as the order_id extra put by
		// NoticeCenterActivity; otherwise getExtras returns null here.
		order_id = i.getExtras().getString("order_id");
		initView();
	}

	private void initView() {
		mBackIv = (ImageView) findViewById(R.id.title_back);
		mTitleTv = (TextView) findViewById(R.id.title_name);
		mViewPager = (ViewPager) findViewById(R.id.order_details_viewpager);
		// Titles and fragments are added in the same order, so index 0 is the schedule and index 1
		// the details in both the pager and the tab labels.
		titleList.add("订单进度");
		titleList.add("订单详情");

		fragments.add(new OrderScheduleFragment(getApplicationContext(),order_id));
		fragments.add(new OrderDetailsFragment(getApplicationContext(),order_id));

		mTitleTv.setText("订单详情");
		mBackIv.setOnClickListener(this);
		allText = (TextView) findViewById(R.id.text1);
		prePayText = (TextView) findViewById(R.id.text2);
		all_text_bottom = (ImageView) findViewById(R.id.all_text_bottom);
		prepay_text_bottom = (ImageView) findViewById(R.id.prepay_text_bottom);
		allText.setOnClickListener(new OnTitleClickListener(0));
		prePayText.setOnClickListener(new OnTitleClickListener(1));
		mViewPager
				.setAdapter(new PagerAdapter(getSupportFragmentManager(),
						fragments, titleList));
		// With only two pages, a limit of 4 keeps both fragments alive instead of recreating them
		// on swipe.
		mViewPager.setOffscreenPageLimit(4);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				show(position);
				setTabTitleColor(position);
			}
		});

		// Selecting page 0 while the pager is already at 0 does not call onPageSelected, so the
		// tab styling is applied directly here.
		mViewPager.setCurrentItem(NUM);
		setTabTitleColor(NUM);
		show(NUM);
	}

	public class OnTitleClickListener implements View.OnClickListener {
		private int index = 0;

		public OnTitleClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	private void setTabTitleColor(int k) {
		// Label i gets the theme color when i equals k and black otherwise, e.g. k = 1 colors the
		// second label and turns the first black.
		TextView[] t = { allText, prePayText };
		for (int i = 0; i < t.length; i++) {
			t[i]
					.setTextColor(getResources().getColor(
							i == k ? R.color.theme_color : R.color.black));
		}
	}

	/**
	 * Only position 0 or 1 shows an underline; any other value hides both.
	 */
	private void show(int position) {
		all_text_bottom
				.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
		prepay_text_bottom
				.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	public void setNum(int num) {
		NUM = num;
	}
}
