/*
 * TextView that reports itself focused at all times, so a marquee line keeps scrolling even while
 * focus sits on another view or nowhere.
 */
package com.mirivio.dinner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 重写的滚动文字类，始终视为已获得焦点，使跑马灯一直滚动
 */
public class MarqueeTv extends TextView {
    public MarqueeTv(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarqueeTv(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTv(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
