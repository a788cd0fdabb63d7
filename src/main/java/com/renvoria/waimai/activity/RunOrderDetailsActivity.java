/*
 * Shows one run order, identified by the "paotui_id" extra, as two swipeable pages in a
 * LazyViewPager: a schedule fragment at index 0 and a details fragment at index 1. Two title tabs
 * sit above the pager. Tapping a tab only moves the pager. The page-change callback then keeps the
 * tab state in step with the page: the selected tab's text uses the theme color and only its
 * indicator image is visible. NUM picks the page shown first.
 */
package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoria.waimai.BaseFragmentActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.PagerAdapter;
import com.renvoria.waimai.fragment.RunOrderDetailsFragment;
import com.renvoria.waimai.fragment.RunOrderScheduleFragment;
import com.renvoria.waimai.widget.LazyViewPager;

import java.util.ArrayList;
import java.util.List;

public class RunOrderDetailsActivity extends BaseFragmentActivity implements View.OnClickListener{

	private ImageView mBackIv;
	private TextView mTitleTv;

	LazyViewPager mViewPager;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	String run_id = "51";
	/**
	 * viewpage标题
	 */
	private List<String> titleList = new ArrayList<String>();
	private int NUM = 0;

	TextView prePayText;
	ImageView prepay_text_bottom;
	TextView allText;
	ImageView all_text_bottom;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_order_details);
		Intent i=getIntent();
		// The default run_id is replaced by the "paotui_id" extra. The activity must be started
		// with extras, because getExtras() returns null otherwise and this line throws.
		run_id=i.getExtras().getString("paotui_id");
		// initView builds the fragments with run_id, so it must run after the extra is read.
		initView();
	}

	private void initView() {
		mBackIv = (ImageView) findViewById(R.id.title_back);
		mBackIv.setOnClickListener(this);
		mTitleTv = (TextView) findViewById(R.id.title_name);
		mViewPager = (LazyViewPager) findViewById(R.id.run_order_details_viewpager);
		
		mTitleTv.setText("订单详情");
		titleList.add("订单进度");
		titleList.add("订单详情");

		// The fragments are added in the same order as titleList and the tab indices, so page 0 is
		// the schedule and page 1 is the details.
		fragments.add(new RunOrderScheduleFragment(getApplicationContext(),run_id));
		fragments.add(new RunOrderDetailsFragment(getApplicationContext(),run_id));

		allText = (TextView) findViewById(R.id.text1);
		prePayText = (TextView) findViewById(R.id.text2);

		all_text_bottom = (ImageView) findViewById(R.id.all_text_bottom);
		prepay_text_bottom = (ImageView) findViewById(R.id.prepay_text_bottom);

		allText.setOnClickListener(new OnTitleClickListener(0));
		prePayText.setOnClickListener(new OnTitleClickListener(1));

		mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), fragments,
				titleList));
		mViewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				show(index);
				setTabTitleColor(index);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// The next two calls set the tab look directly rather than relying on a page-change
		// callback for the starting page.
		mViewPager.setCurrentItem(NUM);
		setTabTitleColor(NUM);
		show(NUM);
	}
	private void setTabTitleColor(int position) {
		// The array order must match the page order: allText is tab 0 and prePayText is tab 1.
		TextView[] t= { allText, prePayText };
		for (int i = 0; i < t.length; i++) {
			t[i].setTextColor(getResources().getColor(position==i?R.color.theme_color:R.color.black));
		}
	}

	private void show(int position) {
		// INVISIBLE rather than GONE keeps each indicator's space in the layout, so the tabs do
		// not shift when the selection changes.
		all_text_bottom.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
		prepay_text_bottom.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
	}
	public class OnTitleClickListener implements View.OnClickListener{
		private int index = 0;
		public OnTitleClickListener(int i){
			index = i;
		}
		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);
		}
		
	}

	/**
	 * NUM is read only inside initView, which runs from onCreate, so a later call does not change
	 * the page shown.
	 */
	public void setNum(int num) {
		this.NUM = num;
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button uses this listener; the two tabs have their own
		// OnTitleClickListener.
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;

		default:
			break;
		}
	}

}
