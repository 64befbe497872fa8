/*
 * Supplies banner pages to a ViewPager, one ImageView for each entry in the page list, each loaded
 * from the server path in its "img" value. instantiateItem builds the view, adds it and returns it
 * as the page key. isViewFromObject matches that key by identity, and destroyItem removes it
 * again. Entries with a "url" value open it in WebViewActivity when tapped, which needs the
 * context to be an Activity.
 */
package com.mirivio.dinner.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirivio.dinner.WebViewActivity;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * banner具体页面适配器
 */
public class BannerPageAdapter extends PagerAdapter {
	
	private Context moContext;			// 上下文对象
	private List<Map<String, String>> mlPages;	// 所有页面信息
	
	/**
	 * 构造函数
	 * @param poContext
	 * @param plPages
	 */
	public BannerPageAdapter(Context poContext, List<Map<String, String>> plPages) {
		moContext = poContext;
		mlPages = plPages;
	}
	
	@Override
	public int getCount() {
		return mlPages.size();
	}

	@Override
	public boolean isViewFromObject(View poView, Object poObject) {
		return poView == poObject;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {  
		view.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		ImageView loIv = new ImageView(moContext);
		loIv.setScaleType(ImageView.ScaleType.FIT_XY);
		final Map<String, String> lmPageInfo = mlPages.get(position);
		
		String lsUrl = Consts.SERVER + lmPageInfo.get("img");
		ImageLoader.getInstance().displayImage(lsUrl, loIv);
		
		// 根据屏幕的宽度动态设置图片的高度
		int liLayoutWidth = Utils.getScreenWH(moContext)[0];
		// Keeps a 720:300 ratio using integer division; for example, a 1080-pixel-wide screen
		// gives 1080*300/720 = 450 pixels high.
		int liLayoutHeight = (liLayoutWidth * 300) / 720;
		RelativeLayout.LayoutParams loLayoutParams = new RelativeLayout.LayoutParams(liLayoutWidth, liLayoutHeight);
		// The size is applied to the container passed in, not to the image, so each page
		// instantiation sets it again.
		view.setLayoutParams(loLayoutParams);
		
		// lmPageInfo is final so the click listener can read the same "url" after this method
		// returns.
		if (lmPageInfo.get("url") != null) {
			loIv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 在WebView中打开链接
					Utils.gotoActivity((Activity) moContext, WebViewActivity.class, false, "url", lmPageInfo.get("url"));
				}
			});
		}
		
		view.addView(loIv);
		return loIv;
	}
 
}
