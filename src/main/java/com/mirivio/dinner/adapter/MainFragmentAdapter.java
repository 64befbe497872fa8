/*
 * Serves a fixed array of prebuilt fragments to a ViewPager by position, and the page count is the
 * array length.
 */
package com.mirivio.dinner.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 首页 ViewPager 页面适配
 * 用的是 FragmentPagerAdapter 而不是 PagerAdapter
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {
	private Fragment[] maFragments;

	public MainFragmentAdapter(FragmentManager poFm, Fragment[] paFragments) {
		super(poFm);
		maFragments = paFragments;
	}

	@Override
	public Fragment getItem(int piPosition) {
		// FragmentPagerAdapter asks for an item only when the FragmentManager does not already
		// hold that position's fragment.
		return maFragments[piPosition];
	}

	@Override
	public int getCount() {
		return maFragments.length;
	}

}
