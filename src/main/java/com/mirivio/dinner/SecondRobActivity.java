/*
 * Shows a flash-sale screen built from fixed local data: a banner carousel with navigation dots, a
 * pull-to-refresh list, and a row of four tabs. onCreate finds the views and creates the handler,
 * then initWidgets sizes the banner, fills both adapters and starts a Timer. The Timer's
 * background task posts MSG_TYPE_BANNER_LOOPER to the handler, which advances the ViewPager on the
 * main thread. Every page change, whether from the timer or a swipe, goes through onPageSelected
 * to redraw the dots. The activity also acts as the list's IRefreshWidget: it supplies the refresh
 * header views and ends refresh and load requests at once.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.dinner.adapter.BannerPageAdapter;
import com.mirivio.dinner.adapter.SecondRobAdapter;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SecondRobActivity extends Activity implements IRefreshWidget {

	/**
	 * Message code that the timer task sends to advance the banner; it is the handler's only case.
	 */
	private static final int MSG_TYPE_BANNER_LOOPER = -1;

	private LinearLayout moLlBack;
	private TextView[] maTvTabs;
	private RelativeLayout moRlBanner;
	private ViewPager moVpBanner;
	private LinearLayout moLlBannerNavi;
	private RefreshListView moRlv;
	// 刷新
	private RelativeLayout moRlRefresh;
	private TextView moTvRefresh;
	private ImageView moIvProgress;
	private View moVRefresh;

	private BannerPageAdapter moBannerAdapter;
	private SecondRobAdapter moItemsAdapter;

	/**
	 * One dot per banner page, indexed the same way as the ViewPager pages.
	 */
	private View[] maNaviPoints;

	private Handler moHandler;
	private Timer moTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second_rob);

		initMembers();
		// setHandler must run before initWidgets, because the timer started there posts to
		// moHandler.
		setHandler();
		initWidgets();
		setEventListeners();
	}

	@Override
	protected void onDestroy() {
		// Stops the banner timer that initWidgets started.
		moTimer.cancel();
		super.onDestroy();
	}

	private void initMembers() {
		moLlBack = (LinearLayout) findViewById(R.id.second_rob_ll_back);
		maTvTabs = new TextView[] {
				(TextView) findViewById(R.id.second_rob_tv_tab_new),
				(TextView) findViewById(R.id.second_rob_tv_tab_yesterday),
				(TextView) findViewById(R.id.second_rob_tv_tab_last_rob),
				(TextView) findViewById(R.id.second_rob_tv_tab_soon_online) };

		moVpBanner = (ViewPager) findViewById(R.id.second_rob_vp_banner);
		moRlv = (RefreshListView) findViewById(R.id.second_rob_rlv);
		moRlBanner = (RelativeLayout) findViewById(R.id.second_rob_rl_banner);
		moLlBannerNavi = (LinearLayout) findViewById(R.id.second_rob_ll_banner_navi);

		moRlRefresh = (RelativeLayout) findViewById(R.id.second_rob_rl_refresh);
		moTvRefresh = (TextView) findViewById(R.id.second_rob_tv_pull_refresh);
		moIvProgress = (ImageView) findViewById(R.id.second_rob_iv_progress);
		moVRefresh = findViewById(R.id.second_rob_v_refresh);
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {

		moHandler = new Handler() {
			@Override
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				case MSG_TYPE_BANNER_LOOPER:
					// Wraps to the first page after the last one: with 4 banners, item 3 becomes
					// (3 + 1) % 4 = 0.
					int liIndex = (moVpBanner.getCurrentItem() + 1) % moBannerAdapter.getCount();
					moVpBanner.setCurrentItem(liIndex);
					break;
				}
			}

		};

	}

	private void initWidgets() {
		int liLayoutWidth = Utils.getScreenWH(this)[0];
		// Keeps a 720:300 aspect ratio at full screen width; for example, a width of 1080 px gives
		// 1080 * 300 / 720 = 450 px of height.
		int liLayoutHeight = liLayoutWidth * 300 / 720;
		LinearLayout.LayoutParams loLayoutParams = new LinearLayout.LayoutParams(liLayoutWidth, liLayoutHeight);
		moRlBanner.setLayoutParams(loLayoutParams);

		moBannerAdapter = new BannerPageAdapter(this, getBanners());
		moVpBanner.setAdapter(moBannerAdapter);

		moItemsAdapter = new SecondRobAdapter(this);
		moRlv.setAdapter(moItemsAdapter);
		moItemsAdapter.setData(getItems());

		moRlv.setRefreshWidget(this);

		// The dots are created after the banner adapter, so their count matches its page count;
		// initForBannerNavi then sizes and colours them.
		maNaviPoints = new View[moBannerAdapter.getCount()];
		for (int i = 0; i < moBannerAdapter.getCount(); i++) {
			maNaviPoints[i] = new View(this);
			moLlBannerNavi.addView(maNaviPoints[i]);
		}

		// Highlights the first dot to match the ViewPager's starting item, 0.
		initForBannerNavi(0);
		startBannerTimer();
	}

	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());

		OnTabClick loOnTabClick = new OnTabClick();
		for (TextView loTvTab : maTvTabs) {
			loTvTab.setOnClickListener(loOnTabClick);
		}

		moVpBanner.setOnPageChangeListener(new OnBannerPageChanged());
	}

	private class OnBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	/**
	 * Returns a fixed list of four image paths under the "img" key, which BannerPageAdapter
	 * receives.
	 */
	private List<Map<String, String>> getBanners() {
		List<Map<String, String>> llInfos = new ArrayList<Map<String, String>>();

		Map<String, String> lmInfo = new HashMap<String, String>();
		lmInfo.put("img", "uploads/imgs/rob_banner_02.jpg");
		llInfos.add(lmInfo);

		lmInfo = new HashMap<String, String>();
		lmInfo.put("img", "uploads/imgs/rob_banner_03.jpg");
		llInfos.add(lmInfo);

		lmInfo = new HashMap<String, String>();
		lmInfo.put("img", "uploads/imgs/rob_banner_04.jpg");
		llInfos.add(lmInfo);

		lmInfo = new HashMap<String, String>();
		lmInfo.put("img", "uploads/imgs/rob_banner_05.jpg");
		llInfos.add(lmInfo);

		return llInfos;
	}

	/**
	 * Returns three fixed entries, each with "img", "left_time" and "title" keys, for
	 * SecondRobAdapter.setData.
	 */
	private List<Map<String, String>> getItems() {
		List<Map<String, String>> llInfos = new ArrayList<Map<String, String>>();

		Map<String, String> lmInfo = new HashMap<String, String>();
		lmInfo.put("img", "uploads/imgs/rob_item_03.jpg");
		lmInfo.put("left_time", "敬请期待");
		lmInfo.put("title", "远山茗坊");
		llInfos.add(lmInfo);

		lmInfo = new HashMap<String, String>();
		lmInfo.put("title", "同城吃货限时抢购");
		lmInfo.put("left_time", "敬请期待");
		lmInfo.put("img", "uploads/imgs/rob_banner_01.jpg");
		llInfos.add(lmInfo);

		lmInfo = new HashMap<String, String>();
		lmInfo.put("title", "示例风味小厨");
		lmInfo.put("left_time", "敬请期待");
		lmInfo.put("img", "uploads/imgs/rob_banner_04.jpg");
		llInfos.add(lmInfo);

		return llInfos;
	}

	private class OnBannerPageChanged implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int piIndex) {
			initForBannerNavi(piIndex);
		}
	}

	/**
	 * Rebuilds the layout and background of every dot: an 8dp square with 15 px margins on each
	 * side, the selected dot drawn with the selected drawable and the rest with the normal one.
	 * Any exception is caught and ignored, so the dots stay as they were.
	 */
	private void initForBannerNavi(int piSelectedIndex) {
		try {
			for (int i = 0; i < maNaviPoints.length; i++) {
				LinearLayout.LayoutParams loLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp2px(this, 8), Utils.dp2px(this, 8));
				loLayoutParams.leftMargin = 15;
				loLayoutParams.rightMargin = 15;
				maNaviPoints[i].setLayoutParams(loLayoutParams);
				maNaviPoints[i].setBackgroundDrawable(
						getResources().getDrawable(
								(i == piSelectedIndex ? R.drawable.bg_navi_point_selected : R.drawable.bg_navi_point_normal)));
			}
		} catch (Exception poErr) {
		}
	}

	/**
	 * Maps the clicked tab's id to an index from 0 to 3, paints that tab gray and the others
	 * white. An unmatched id keeps index 0. Only the colours change, not the list contents.
	 */
	private class OnTabClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int liIndex = 0;
			switch (v.getId()) {
			case R.id.second_rob_tv_tab_new:
				liIndex = 0;
				break;
			case R.id.second_rob_tv_tab_yesterday:
				liIndex = 1;
				break;
			case R.id.second_rob_tv_tab_last_rob:
				liIndex = 2;
				break;
			case R.id.second_rob_tv_tab_soon_online:
				liIndex = 3;
				break;
			}

			for (int i = 0; i < maTvTabs.length; i++) {
				if (i == liIndex) {
					maTvTabs[i].setBackgroundColor(getResources().getColor(R.color.bg_gray));
				} else {
					maTvTabs[i].setBackgroundColor(getResources().getColor(R.color.white));
				}
			}
		}
	}

	private void startBannerTimer() {
		// The TimerTask runs on the Timer's own thread, so it only posts a message and leaves the
		// ViewPager change to the handler on the main thread.
		TimerTask loTask = new TimerTask() {
			@Override
			public void run() {
				moHandler.sendEmptyMessage(MSG_TYPE_BANNER_LOOPER);
			}
		};
		moTimer = new Timer();
		// advance the banner every 4 seconds
		moTimer.schedule(loTask, new Date(System.currentTimeMillis() + 4000L), 4000L);
	}

	/**
	 * This getter and the three after it give RefreshListView the views for its refresh header:
	 * the container, its title text, the preparing view and the progress image.
	 */
	@Override
	public View getHolderView() {
		return moRlRefresh;
	}

	@Override
	public TextView getTitleView() {
		return moTvRefresh;
	}

	@Override
	public View getPrepareProgressView() {
		return moVRefresh;
	}

	@Override
	public ImageView getProgressIv() {
		return moIvProgress;
	}

	@Override
	public void startRefresh() {
		// Ends the refresh at once, so pulling down completes without reloading the fixed data.
		moRlv.stopRefresh();
	}

	@Override
	public void startLoad() {
		// Ends a load-more request at once; no further items are added.
		moRlv.stopLoad();
	}

}
