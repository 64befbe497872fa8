/*
 * Pull-to-refresh ScrollView that drives an IRefreshWidget from a touch state machine in
 * dispatchTouchEvent. At scroll position 0, 100 px of downward drag slides the widget's holder in,
 * further pulling widens a horizontal bar, and 300 px of pull enters refreshing and calls the
 * widget's startRefresh. Touch handling and the animation end callbacks share miStatus, so each
 * stage waits for the previous animation before reacting to more moves. The owner calls
 * stopRefresh to slide the holder out and return to the free state.
 */
package com.mirivio.dinner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Utils;

public class RefreshScrollView extends ScrollView {

    /**
     * Values of miStatus. Only FREE lets ACTION_DOWN begin a pull, and REFRESHING holds until
     * stopRefresh. The STOPPING, CANCELLED and CANCELLING states end when their animation
     * finishes.
     */
    private static final int STATUS_WAITING_FOR_MIN_DISTANCE = 0;
    private static final int STATUS_SHOWING_VIEW_IN = 1;
    private static final int STATUS_VIEW_IN_FINISHED = 2;
    private static final int STATUS_PULLING_TO_REFRESH = 3;
    private static final int STATUS_REFRESHING = 4;
    private static final int STATUS_STOPPING = 5;
    private static final int STATUS_CANCELLING_LINE_PROGRESS = 6;
    private static final int STATUS_CANCELLING_VIEW_OUT = 7;
    private static final int STATUS_CANCELLED_VIEW_IN = 8;
    private static final int STATUS_FREE = -1;


    /**
     * Used by every pull stage and by stopRefresh, so it must be set before either runs.
     */
    private IRefreshWidget moRefreshWidget;
    /**
     * Y at the ACTION_DOWN that began a pull, in pixels within this view, for the 100 px
     * threshold; miStartPullY, taken after the slide-in, is the zero point of the bar.
     */
    private int miStartY = -1;
    private int miStartPullY = -1;
    private int miStatus = STATUS_FREE;

    public RefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RefreshScrollView(Context context) {
        super(context);
    }

    /**
     * STOPPING matches no move or release case and blocks ACTION_DOWN, so touches are ignored
     * until the slide-out's end callback sets FREE.
     */
    public void stopRefresh() {
        miStatus = STATUS_STOPPING;
        moRefreshWidget.getProgressIv().clearAnimation();
        this.showViewOutAnim();
    }

    /**
     * set widget to roll down, must be called before listening to touch event
     *
     * @param poWidget refresh widget implementing IRefreshWidget
     */
    public void setRefreshWidget(IRefreshWidget poWidget) {
        this.moRefreshWidget = poWidget;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only watches the gesture; every event still reaches super, so the content keeps
        // scrolling during a pull.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A pull begins only when the view is scrolled to its very top and no earlier
                // pull, refresh or animation is active.
                if (this.getScrollY() == 0 && miStatus == STATUS_FREE) {
                    this.miStartY = (int) event.getY();
                    this.miStatus = STATUS_WAITING_FOR_MIN_DISTANCE;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A release, or a parent taking the gesture, ends the pull at its current stage.
                // Once refreshing, lifting the finger changes nothing.
                switch (miStatus) {
                    case STATUS_WAITING_FOR_MIN_DISTANCE:
                        this.miStatus = STATUS_FREE;
                        break;
                    case STATUS_SHOWING_VIEW_IN:
                        // The slide-in still plays; its end callback sees this state and starts
                        // the slide-out.
                        this.miStatus = STATUS_CANCELLED_VIEW_IN;
                        break;
                    case STATUS_VIEW_IN_FINISHED:
                        this.miStatus = STATUS_CANCELLING_VIEW_OUT;
                        this.showViewOutAnim();
                        break;
                    case STATUS_PULLING_TO_REFRESH:
                        // The bar shrinks back before the holder slides out.
                        this.miStatus = STATUS_CANCELLING_LINE_PROGRESS;
                        this.cancelLineProgress();
                        break;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (miStatus) {
                    case STATUS_WAITING_FOR_MIN_DISTANCE: {
                        int liMoveDistance = (int) (event.getY() - miStartY);
                        // Any move of less than 100 px below miStartY, upward ones included, keeps
                        // waiting.
                        if (liMoveDistance < 100) {
                            break;
                        }
                        // Moves are ignored until the slide-in ends and sets VIEW_IN_FINISHED.
                        miStatus = STATUS_SHOWING_VIEW_IN;
                        this.showViewInAnim();
                        break;
                    }
                    case STATUS_VIEW_IN_FINISHED: {
                        this.miStatus = STATUS_PULLING_TO_REFRESH;
                        // The drag that opened the holder is not counted toward the 300 px.
                        this.miStartPullY = (int) event.getY();
                        break;
                    }
                    case STATUS_PULLING_TO_REFRESH: {
                        int liPullDistance = (int) (event.getY() - miStartPullY);
                        // Moving back above the pull start cancels without refreshing.
                        if (liPullDistance < 0) {
                            this.miStatus = STATUS_CANCELLING_VIEW_OUT;
                            ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
                            loLayoutParams.width = 0;
                            moRefreshWidget.getPrepareProgressView().setLayoutParams(loLayoutParams);
                            this.showViewOutAnim();
                        } else if (liPullDistance < 300) {
                            // Linear growth: if index 0 of Utils.getScreenWH is 720, a 100 px pull
                            // gives 720 * 100 / 300 = 240 px.
                            final int liScreenWidth = Utils.getScreenWH(getContext())[0];
                            final int liWidth = liScreenWidth * liPullDistance / 300;
                            ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
                            loLayoutParams.width = liWidth;
                            moRefreshWidget.getPrepareProgressView().setLayoutParams(loLayoutParams);
                        } else {
                            // From 300 px on, title and bar hide, the spinning image shows and
                            // startRefresh is called once; later moves and releases leave
                            // REFRESHING untouched.
                            moRefreshWidget.getTitleView().setVisibility(View.GONE);
                            ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
                            loLayoutParams.width = 0;
                            moRefreshWidget.getPrepareProgressView().setLayoutParams(loLayoutParams);
                            this.miStatus = STATUS_REFRESHING;
                            moRefreshWidget.getProgressIv().setVisibility(View.VISIBLE);
                            Animation loRotateAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_circle);
                            moRefreshWidget.getProgressIv().startAnimation(loRotateAnim);
                            moRefreshWidget.startRefresh();
                        }
                        break;
                    }
                }
                break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * show the anim of view in
     */
    private void showViewInAnim() {
        // Holder and title become visible before the slide-in starts.
        Animation loAnimIn = AnimationUtils.loadAnimation(this.getContext(), R.anim.refresh_view_in);
        loAnimIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A release during the slide-in only marked the state, so the slide-out is started
                // here, after the slide-in completes.
                if (miStatus == RefreshScrollView.STATUS_CANCELLED_VIEW_IN) {
                    miStatus = RefreshScrollView.STATUS_CANCELLING_VIEW_OUT;
                    showViewOutAnim();
                } else {
                    miStatus = RefreshScrollView.STATUS_VIEW_IN_FINISHED;
                }
            }
        });
        moRefreshWidget.getHolderView().setVisibility(View.VISIBLE);
        moRefreshWidget.getTitleView().setVisibility(View.VISIBLE);
        moRefreshWidget.getHolderView().startAnimation(loAnimIn);
    }

    /**
     * make view out by sliding to top
     */
    private void showViewOutAnim() {
        Animation loAnimOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.refresh_view_out);
        loAnimOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cancelled and stopped pulls end here, with every widget part hidden, the bar
                // zeroed and FREE set for the next ACTION_DOWN.
                moRefreshWidget.getTitleView().setVisibility(View.GONE);
                moRefreshWidget.getProgressIv().setVisibility(GONE);
                moRefreshWidget.getHolderView().setVisibility(View.GONE);
                ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
                loLayoutParams.width = 0;
                moRefreshWidget.getPrepareProgressView().setLayoutParams(loLayoutParams);
                miStatus = STATUS_FREE;
            }
        });
        moRefreshWidget.getHolderView().startAnimation(loAnimOut);
    }

    /**
     * tell to cancel linear progress if un-fully rolled
     */
    private void cancelLineProgress() {
        ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
        int liWidth = loLayoutParams.width;
        int liScreenWidth = Utils.getScreenWH(getContext())[0];
        // Shrink time follows the bar's width: 240 px of 720 gives 400 * 240 / 720 = 133 ms after
        // integer division; zero width gives 0 ms.
        int liDuration = 400 * liWidth / liScreenWidth;
        Animation loAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.scale_disappear_hori);
        // Replaces the duration set in the animation resource.
        loAnim.setDuration(liDuration);
        loAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The scale animation only alters drawing, so the layout width is zeroed here
                // before the holder slides out.
                ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
                loLayoutParams.width = 0;
                moRefreshWidget.getPrepareProgressView().setLayoutParams(loLayoutParams);
                miStatus = STATUS_CANCELLING_VIEW_OUT;
                showViewOutAnim();
            }
        });
        moRefreshWidget.getPrepareProgressView().startAnimation(loAnim);
    }
}
