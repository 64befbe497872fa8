/*
 * Pull-to-refresh ListView that drives an IRefreshWidget from a touch state machine in
 * dispatchTouchEvent. At the list top, 100 px of downward drag slides the widget's holder in,
 * further pulling widens a horizontal bar, and 300 px of pull switches to refreshing and calls the
 * widget's startRefresh. Animation end callbacks write the same miStatus field as the touch code,
 * so each stage waits for the previous animation before reacting to more moves. The owner ends a
 * refresh with stopRefresh. Once enableLoadMore adds a spinner footer, a scroll listener calls
 * startLoad when the last position shows, and stopLoad re-arms it.
 */
package com.mirivio.dinner.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Utils;

/**
 * 带下拉刷新功能的listview, 支持滚动到底部时加载更多
 */
public class RefreshListView extends ListView {
    /**
     * Values of miStatus. Only FREE lets ACTION_DOWN begin a pull, and REFRESHING lasts until
     * stopRefresh. STOPPING, CANCELLED_VIEW_IN and the two CANCELLING states end when their
     * running animation finishes.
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
     * Inflated once per instance; enableLoadMore and disableLoadMore attach and detach this same
     * view.
     */
    private View moVFooter;
    private IRefreshWidget moRefreshWidget;
    /**
     * Set before startLoad and cleared only by stopLoad, so the scroll listener requests one load
     * at a time.
     */
    private boolean mbIsLoading;
    /**
     * Tracks whether moVFooter is attached, so it is added or removed at most once.
     */
    private boolean mbLoadEnable;

    /**
     * Touch Y, in pixels within this view, at the ACTION_DOWN that began a pull; the 100 px
     * threshold is measured from it, while the bar width is measured from miStartPullY.
     */
    private int miStartY = -1;
    private int miStartPullY = -1;
    private int miStatus = STATUS_FREE;

    @SuppressLint("InflateParams")
    public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated without a parent, since addFooterView attaches it later.
        this.moVFooter = LayoutInflater.from(context).inflate(R.layout.footer_refresh_listview, null);
        Animation loRotateAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_circle);
        // The footer spinner rotates from construction on, whether or not the footer is attached.
        this.moVFooter.findViewById(R.id.footer_refresh_listview_iv).startAnimation(loRotateAnim);
        this.mbIsLoading = false;
        this.mbLoadEnable = false;
        // Installed although load more starts disabled; the listener checks mbLoadEnable on each
        // callback.
        this.setScrollListener();
    }

    @SuppressLint("InflateParams")
    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.moVFooter = LayoutInflater.from(context).inflate(R.layout.footer_refresh_listview, null);
        Animation loRotateAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_circle);
        this.moVFooter.findViewById(R.id.footer_refresh_listview_iv).startAnimation(loRotateAnim);
        this.mbIsLoading = false;
        this.mbLoadEnable = false;
        // Same setup as the three-argument constructor.
        this.setScrollListener();
    }

    @SuppressLint("InflateParams")
    public RefreshListView(Context context) {
        super(context);
        this.moVFooter = LayoutInflater.from(context).inflate(R.layout.footer_refresh_listview, null);
        Animation loRotateAnim = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_circle);
        this.moVFooter.findViewById(R.id.footer_refresh_listview_iv).startAnimation(loRotateAnim);
        this.mbIsLoading = false;
        this.mbLoadEnable = false;
        this.setScrollListener();
    }

    /**
     * enable load more. A loading footer is added; when the last item becomes visible, startLoad of the widget will be called
     */
    public void enableLoadMore() {
        // The flag keeps repeated calls from adding the footer a second time.
        if (!this.mbLoadEnable) {
            this.mbLoadEnable = true;
            this.addFooterView(this.moVFooter);
        }
    }

    /**
     * disable load more. The view in bottom will disappear
     */
    public void disableLoadMore() {
        // Removes only an attached footer, so repeated calls do nothing.
        if (this.mbLoadEnable) {
            this.mbLoadEnable = false;
            this.removeFooterView(this.moVFooter);
        }
    }

    /**
     * stop refresh
     */
    public void stopRefresh() {
        // STOPPING has no move or release case and blocks a new ACTION_DOWN, so touches are
        // ignored until the slide-out's end callback resets the widget and sets FREE.
        miStatus = STATUS_STOPPING;
        moRefreshWidget.getProgressIv().clearAnimation();
        this.showViewOutAnim();
    }

    /**
     * stop the loading below the listview
     */
    public void stopLoad() {
        // Only clears the flag: the footer stays, and a later scroll callback with the last
        // position still visible calls startLoad again.
        this.mbIsLoading = false;
    }

    /**
     * set widget to roll down, must be called before listening to touch event
     *
     * @param poWidget refresh widget implementing IRefreshWidget
     */
    public void setRefreshWidget(IRefreshWidget poWidget) {
        // Every pull stage, stopRefresh and the load-more listener call into this widget, so it
        // must be set before any of them run.
        this.moRefreshWidget = poWidget;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The switch only watches the gesture to update miStatus; every event still reaches super,
        // so the list keeps scrolling during a pull.
        switch (event.getAction()) {
            // A pull can begin only when the first row shows with its top exactly at the list's
            // top edge and no earlier pull, refresh or animation is still active.
            case MotionEvent.ACTION_DOWN: {
                //the first item must be fully visible
                if (getFirstVisiblePosition() == 0 && this.getChildAt(0) != null
                        && this.getChildAt(0).getTop() == 0 && miStatus == STATUS_FREE) {
                    this.miStartY = (int) event.getY();
                    this.miStatus = STATUS_WAITING_FOR_MIN_DISTANCE;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Releasing, or a parent taking the gesture, cancels whatever stage the pull
                // reached. In REFRESHING or the cancelling states, a release changes nothing.
                switch (miStatus) {
                    case STATUS_WAITING_FOR_MIN_DISTANCE:
                        // Nothing was animated yet, so there is nothing to undo.
                        this.miStatus = STATUS_FREE;
                        break;
                    case STATUS_SHOWING_VIEW_IN:
                        // The slide-in is still playing; its end callback sees CANCELLED_VIEW_IN
                        // and starts the slide-out itself.
                        this.miStatus = STATUS_CANCELLED_VIEW_IN;
                        break;
                    case STATUS_VIEW_IN_FINISHED:
                        this.miStatus = STATUS_CANCELLING_VIEW_OUT;
                        this.showViewOutAnim();
                        break;
                    case STATUS_PULLING_TO_REFRESH:
                        // The partly grown bar shrinks back first; only then does the holder slide
                        // out.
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
                        // Moves of less than 100 px below miStartY, including any upward move,
                        // leave the state waiting.
                        if (liMoveDistance < 100) {
                            break;
                        }
                        // Further moves are ignored until the slide-in ends and sets
                        // VIEW_IN_FINISHED.
                        miStatus = STATUS_SHOWING_VIEW_IN;
                        this.showViewInAnim();
                        break;
                    }
                    case STATUS_VIEW_IN_FINISHED: {
                        this.miStatus = STATUS_PULLING_TO_REFRESH;
                        // Measuring from this first move after the slide-in means the drag that
                        // opened the holder does not count toward the 300 px.
                        this.miStartPullY = (int) event.getY();
                        break;
                    }
                    case STATUS_PULLING_TO_REFRESH: {
                        int liPullDistance = (int) (event.getY() - miStartPullY);
                        // Moving back above the pull start drops the bar at once and slides the
                        // holder out without refreshing.
                        if (liPullDistance < 0) {
                            this.miStatus = STATUS_CANCELLING_VIEW_OUT;
                            ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
                            loLayoutParams.width = 0;
                            moRefreshWidget.getPrepareProgressView().setLayoutParams(loLayoutParams);
                            this.showViewOutAnim();
                        } else if (liPullDistance < 300) {
                            // The bar grows linearly with pull: if index 0 of Utils.getScreenWH is
                            // 1080, a 150 px pull gives 1080 * 150 / 300 = 540 px.
                            final int liScreenWidth = Utils.getScreenWH(getContext())[0];
                            final int liWidth = liScreenWidth * liPullDistance / 300;
                            ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
                            loLayoutParams.width = liWidth;
                            moRefreshWidget.getPrepareProgressView().setLayoutParams(loLayoutParams);
                        } else {
                            // At 300 px or more, title and bar are hidden, the spinning image
                            // shown and startRefresh called once; REFRESHING has no move or
                            // release case, so the holder stays until stopRefresh.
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
        // Holder and title are made visible first so the slide-in animates visible views.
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
                // A release during the slide-in only marked CANCELLED_VIEW_IN, so the slide-out
                // starts here, once the slide-in has completed.
                if (miStatus == RefreshListView.STATUS_CANCELLED_VIEW_IN) {
                    miStatus = RefreshListView.STATUS_CANCELLING_VIEW_OUT;
                    showViewOutAnim();
                } else {
                    // The next ACTION_MOVE then starts the pull measurement.
                    miStatus = RefreshListView.STATUS_VIEW_IN_FINISHED;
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
                // Cancelled and stopped pulls end here: title, spinner and holder are hidden, the
                // bar is zeroed and FREE lets the next ACTION_DOWN start a pull.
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
        // Duration is proportional to the bar's width so it shrinks at a steady speed: a 540 px
        // bar with screen width 1080 gives 400 * 540 / 1080 = 200 ms, and a zero-width bar gives 0
        // ms.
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
                // The scale animation only changes how the bar is drawn, so its layout width is
                // zeroed here before the holder slides out.
                ViewGroup.LayoutParams loLayoutParams = moRefreshWidget.getPrepareProgressView().getLayoutParams();
                loLayoutParams.width = 0;
                moRefreshWidget.getPrepareProgressView().setLayoutParams(loLayoutParams);
                miStatus = STATUS_CANCELLING_VIEW_OUT;
                showViewOutAnim();
            }
        });
        moRefreshWidget.getPrepareProgressView().startAnimation(loAnim);
    }

    private void setScrollListener() {
        this.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This runs on every scroll callback and would repeat while the last position
                // stays visible, so mbIsLoading is set before startLoad.
                if (mbLoadEnable && !mbIsLoading
                        && (getLastVisiblePosition() == getCount() - 1)) {
                    Log.v("shit", "hahahaha");
                    mbIsLoading = true;
                    moRefreshWidget.startLoad();
                }
            }
        });
    }
}
