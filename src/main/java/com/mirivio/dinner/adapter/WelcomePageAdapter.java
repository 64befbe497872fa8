/*
 * Supplies the intro pager's pages, one full-size image per drawable id in the given array. Each
 * page is a new ImageView added to the container and returned as its own key. isViewFromObject
 * matches that key by identity, and destroyItem removes it. Only the last page gets a click
 * handler that opens the main screen. That handler casts the context to Activity, so the adapter
 * must be built with an Activity.
 */
package com.mirivio.dinner.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivio.dinner.MainActivity;
import com.mirivio.dinner.common.Utils;

/**
 * 引导页适配器
 */
public class WelcomePageAdapter extends PagerAdapter{

    private Context moContext;
    private int[] maPages;
    public WelcomePageAdapter(Context poContext, int[] paPages){
        moContext = poContext;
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
        ImageView loIv = new ImageView(moContext);
        // FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
        loIv.setScaleType(ImageView.ScaleType.FIT_XY);
        loIv.setImageResource(maPages[position]);
        if (position == maPages.length - 1) {
            loIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.gotoActivity((Activity)moContext, MainActivity.class, true, null, null);
                }
            });
        }
        view.addView(loIv);
        return loIv;
    }
}
