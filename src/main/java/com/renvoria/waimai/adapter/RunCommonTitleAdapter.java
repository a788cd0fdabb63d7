package com.renvoria.waimai.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renvoria.waimai.fragment.RunToCompleteFragment;

/**
 * The pages of the errand list (RunOrderActivity): the member's errands still under way (status
 * "1") and the ended ones (status "2"), each a RunToCompleteFragment given its status.
 */
public class RunCommonTitleAdapter extends FragmentPagerAdapter {
	/** type: the list's kind; the app names only 0 (the member's errands). */
	public RunCommonTitleAdapter(FragmentManager fm, int type) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment page = new RunToCompleteFragment();
		Bundle args = new Bundle();
		args.putString("status", position == 0 ? "1" : "2");
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount() {
		return 2;
	}
}
