/*
 * Supplies a ViewPager with one ImageView per image path, each loaded by the shared ImageLoader
 * from the server base address followed by the path.
 */
package com.mirivio.dinner.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * ViewPager 下的图片适配
 */
public class ImagePageAdapter extends PagerAdapter {
	private Context moContext;
	private String[] maImgUrls;

	public ImagePageAdapter(Context poContext, String[] paImgUrls) {
		moContext = poContext;
		maImgUrls = paImgUrls;
	}

	@Override
	public int getCount() {
		return maImgUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its ImageView, so an identity check is enough to match a view
		// to its page.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		// Removes the ImageView that instantiateItem added and returned as the key.
		view.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		ImageView loIv = new ImageView(moContext);
		loIv.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoader.getInstance().displayImage(Consts.SERVER + maImgUrls[position], loIv);
		// Index 0 of the screen size is used as the width and the height is set equal to it, so
		// the pager container is resized to a square, e.g. 1080 by 1080, each time a page is
		// created.
		int[] liWH = Utils.getScreenWH(moContext);
		int liLayoutWidth = liWH[0];
		int liLayoutHeight = liLayoutWidth;
		RelativeLayout.LayoutParams loLayoutParams = new RelativeLayout.LayoutParams(liLayoutWidth, liLayoutHeight);
		view.setLayoutParams(loLayoutParams);
		view.addView(loIv);
		return loIv;
	}

}
