/*
 * PagerAdapter over a fixed array of prebuilt views. Each page object is the View itself, added to
 * the pager when instantiated and removed when destroyed, so isViewFromObject is a plain identity
 * check.
 */
package com.mirivio.dinner.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 我的收藏 ViewPager 适配: 每页为一个已有的View
 */
public class MyFavouratePagerAdapter extends PagerAdapter {
	private View[] maPages;

	public MyFavouratePagerAdapter(View[] paPages) {
		maPages = paPages;
	}

	@Override
	public int getCount() {
		return maPages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		// The same View instance is reused for its position. addView fails while the view still
		// has a parent, so this relies on destroyItem having removed it before the page is
		// instantiated again.
		view.addView(maPages[position]);
		return maPages[position];
	}
}
