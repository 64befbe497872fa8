/*
 * SurfaceView that measures itself from the video size given to setVideoSize and the current scale
 * mode, and exposes its holder's Surface for rendering. onMeasure only reads the stored size, so a
 * new size takes effect at the next layout pass.
 */
package com.melraro.va;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;

public class TSRenderView extends SurfaceView {
    private int mVideoWidth;
    private int mVideoHeight;
    private byte mScaleMode = VAHelper.SCALE_MODE_FIT_RATIO;

    public TSRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public Surface getSurface() {
        return getHolder().getSurface();
    }

    public byte getScallMode() {
        return mScaleMode;
    }

    public void setScallMode(byte mode) {
        mScaleMode = mode;
    }

    //fit ratio: shrink one side to keep the video's aspect; fill window: take all the room given
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int h = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mScaleMode == VAHelper.SCALE_MODE_FIT_RATIO && mVideoWidth > 0 && mVideoHeight > 0) {
            // Cross-multiplying compares the two aspect ratios without division or floats.
            if (w * mVideoHeight > h * mVideoWidth) {
                // Example: a 1920x1080 video in a 1000x1000 space makes 1000*1080 > 1000*1920
                // false, so the else branch sets h to 1000*1080/1920 = 562. A zero video size
                // skips fitting and keeps the default size.
                w = h * mVideoWidth / mVideoHeight;
            } else {
                h = w * mVideoHeight / mVideoWidth;
            }
        }
        setMeasuredDimension(w, h);
    }
}
