package com.renvoria.waimai.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renvoria.waimai.fragment.RunToCompleteFragment;

/**
 * The pages of the errand list (RunOrderActivity): the member's errands still under way
 * (RunToCompleteFragment). Neither tree holds a page of finished errands, so there is no second
 * page and the "已完成" tab stays on this one.
 */
public class RunCommonTitleAdapter extends FragmentPagerAdapter {
	/** type: the list's kind; the app names only 0 (the member's errands). */
	public RunCommonTitleAdapter(FragmentManager fm, int type) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return new RunToCompleteFragment();
	}

	@Override
	public int getCount() {
		return 1;
	}
}
