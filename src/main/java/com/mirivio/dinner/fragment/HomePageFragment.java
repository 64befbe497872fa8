/*
 * Builds the home screen once and reuses the same view on later onCreateView calls. The screen has
 * a banner that a Timer advances every 4 seconds through moHandler, a fixed three-item list, and
 * shortcut buttons that open other activities. On the first build it shows the saved city,
 * requests that city's shop info through Business, and starts Baidu location; the location
 * listener saves the located city and requests a reload when it differs from the saved one.
 * moHandler is passed to every Business call, and its message cases store user info and the shop
 * map on the DinnerApp object. The fragment also supplies the pull-to-refresh views that
 * RefreshScrollView drives through IRefreshWidget.
 */
package com.mirivio.dinner.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.zxing.client.android.CaptureActivity;
import com.mirivio.dinner.CityListActivity;
import com.mirivio.dinner.CoinGoodsActivity;
import com.mirivio.dinner.DaRenActivity;
import com.mirivio.dinner.DinnerActivity;
import com.mirivio.dinner.DinnerApp;
import com.mirivio.dinner.R;
import com.mirivio.dinner.SecondRobActivity;
import com.mirivio.dinner.SelectFoodActivity;
import com.mirivio.dinner.ShopVideoActivity;
import com.mirivio.dinner.adapter.BannerPageAdapter;
import com.mirivio.dinner.adapter.PopularListAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBUser;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description 首页
 * 
 */
public class HomePageFragment extends Fragment implements IRefreshWidget {

	/**
	 * Message code the timer task posts, so that the page advance runs on the handler's thread
	 * instead of the Timer thread.
	 */
	private static final int MSG_TYPE_BANNER_LOOPER = -1;
	
	/**
	 * Inflated once and kept for the fragment's life; when non-null, the timer and the location
	 * client have been created, which onDestroy relies on.
	 */
	private View moMainView;
	private TextView moTvLocale;
	private LinearLayout moLlLocale;
	private EditText moEtSearch;
	private ImageView moIvSearch;
	private ImageView moIvScan;
	private RefreshScrollView moSv;
	private RelativeLayout moRlRefresh;
	private TextView moTvRefresh;
	private ImageView moIvProgress;
	private View moVRefresh;
	private ViewPager moVpBanner;
	private LinearLayout moLlBannerNavi;
	private LinearLayout moLlDinner;
	private LinearLayout moLlCoupon;
	private LinearLayout moLlTakeOut;
	private ListView moLvPopular;
	/**
	 * One dot view per banner page, indexed like the pager positions.
	 */
	private View[] maNaviPoints;
	private BannerPageAdapter moBannerAdapter;
	private PopularListAdapter moPopularAdapter;
	private Handler moHandler;
	private LocationClient moLocClient;
	private BDLocationListener moLocListener;
	/**
	 * The most recent progress dialog; it is shown before each shop-info request and dismissed by
	 * the handler when the result arrives.
	 */
	private AlertDialog moProgressLoad;
	private Timer moBannerTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onDestroy() {
		// The banner timer and the location client would otherwise outlive the fragment. Both
		// exist once the view has been built.
		if (moMainView != null) {
			moBannerTimer.cancel();
			moLocClient.stop();
		}
		super.onDestroy();
	}
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first call builds everything. setHandler must run before initWidgets, because
		// initWidgets passes moHandler to Business and starts location. Later calls return the
		// kept view after detaching it from its old parent, since a View can have only one parent
		// at a time.
		if (moMainView == null) {
			initMembers(inflater);
			setHandler();
			initWidgets();
			setEventListeners();
		} else if (moMainView.getParent() != null) {
			((ViewGroup) moMainView.getParent()).removeView(moMainView);
		}
		return moMainView;
	}
	@SuppressLint("InflateParams")
	private void initMembers(LayoutInflater poInflater) {
		// Inflated without a parent so the same view can be reattached on later onCreateView
		// calls.
		moMainView = poInflater.inflate(R.layout.fragment_home_page, null);
		moTvLocale = (TextView) moMainView.findViewById(R.id.home_page_tv_locale);
		moLlLocale = (LinearLayout) moMainView.findViewById(R.id.home_page_ll_locale);
		moEtSearch = (EditText) moMainView.findViewById(R.id.home_page_et_search);
		moIvSearch = (ImageView) moMainView.findViewById(R.id.home_page_iv_search);
		moIvScan = (ImageView) moMainView.findViewById(R.id.home_page_iv_scan);
		moSv = (RefreshScrollView) moMainView.findViewById(R.id.home_page_sv);
		moRlRefresh = (RelativeLayout) moMainView
				.findViewById(R.id.home_page_rl_refresh);
		moTvRefresh = (TextView) moMainView
				.findViewById(R.id.home_page_tv_pull_refresh);
		moIvProgress = (ImageView) moMainView
				.findViewById(R.id.home_page_iv_progress);
		moVRefresh = moMainView.findViewById(R.id.home_page_v_refresh);
		moVpBanner = (ViewPager) moMainView.findViewById(R.id.home_page_vp_banner);
		moLlBannerNavi = (LinearLayout) moMainView.findViewById(R.id.home_page_ll_banner_navi);
		moLlDinner = (LinearLayout) moMainView.findViewById(R.id.home_page_ll_dinner);
		moLlCoupon = (LinearLayout) moMainView.findViewById(R.id.home_page_ll_coupon);
		moLlTakeOut = (LinearLayout) moMainView.findViewById(R.id.home_page_ll_take_out);
		moLvPopular = (ListView)moMainView.findViewById(R.id.home_page_lv_polular);
		
		moLocClient = new LocationClient(getActivity());
		LocationClientOption loOption = new LocationClientOption();
		loOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		loOption.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		// Fixes are requested every 1000 ms, but the listener stops the client on the first
		// result that names a city, so only one fix is used per start.
		loOption.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
		loOption.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		moLocClient.setLocOption(loOption);
		moLocListener = new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation poLoc) {
				// A fix without a city is ignored, and the client keeps running until a later fix
				// names one.
				if (poLoc != null && poLoc.getCity() != null) {
					// Any exception here is swallowed, leaving the label and the saved city as far
					// as they got.
					try {
						moLocClient.stop();
						String lsCity = poLoc.getCity();
						// Removes every occurrence of the character, so a located "北京市" is shown
						// and saved as "北京".
						if (lsCity.contains("市")) {
							lsCity = lsCity.replace("市", "");
						}
						moTvLocale.setText(lsCity);
						// A reload happens only on the first run or when the city changes. For
						// example, with "上海" saved, a fix in "上海" only sets the label and sends no
						// request.
						if (Utils.getCfg(getActivity(), "city") == null
								|| !lsCity.equals(Utils.getCfg(getActivity(), "city"))) {
							Utils.setCfg(getActivity(), "city", lsCity);
							// The dialog shown for the saved city may still be open; it is
							// dismissed before the field is reassigned, because afterwards the
							// handler could only reach the new dialog.
							if (moProgressLoad != null) moProgressLoad.dismiss();
							moProgressLoad = Utils.showProgress(getActivity(), "加载中...");
							Business.getMotherDishShopInfo(getActivity(), moHandler, lsCity);
						}
					} catch (Exception e) {
					}
				}
			}
		};
		moLocClient.registerLocationListener(moLocListener);
	}
	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler() {

			@Override
			public void handleMessage(Message poMsg) {
				switch (poMsg.what) {
				case MSG_TYPE_BANNER_LOOPER: {
					// Wraps around to the first page: with a count of 2 and current item 1, (1 +
					// 1) % 2 gives 0.
					int liIndex = (moVpBanner.getCurrentItem() + 1)
							% moBannerAdapter.getCount();
					// A page change fires onPageSelected, which moves the selected dot.
					moVpBanner.setCurrentItem(liIndex);
				}
					break;
				case MsgTypes.GET_USER_INFO_SUCCESS: {
					// The obj must be a String-to-String map; the cast is unchecked.
					Map<String, String> lmUserInfo = (Map<String, String>) poMsg.obj;
					DinnerApp loApp = (DinnerApp) getActivity().getApplication();
					loApp.setUserInfo(lmUserInfo);
				}
					break;
				case MsgTypes.GET_MOTHER_DISH_SHOP_INFO_SUCCESS: {
					// Each getMotherDishShopInfo call in this class sets moProgressLoad first, so
					// a dialog exists here.
					moProgressLoad.dismiss();
					((DinnerApp)getActivity().getApplication()).setMotherShop((Map) poMsg.obj);
				} break;
				case MsgTypes.GET_MOTHER_DISH_SHOP_INFO_FAILED: {
					moProgressLoad.dismiss();
					Toast.makeText(getActivity(), (String)poMsg.obj, Toast.LENGTH_LONG).show();
					((DinnerApp)getActivity().getApplication()).setMotherShop(null);
				} break;
				default:
					break;
				}
			}
		};
	}
	private void initWidgets() {
		moSv.setRefreshWidget(this);
		
		moBannerAdapter = new BannerPageAdapter(getActivity(), getBannerInfo());
		moVpBanner.setAdapter(moBannerAdapter);
		// The dot count follows the adapter count, so the dots and pages stay aligned.
		maNaviPoints = new View[moBannerAdapter.getCount()];
		for (int i = 0; i < moBannerAdapter.getCount(); i++) {
			maNaviPoints[i] = new View(getActivity());
			moLlBannerNavi.addView(maNaviPoints[i]);
		}
		// Page 0 is the pager's starting page, so dot 0 starts selected.
		initForBannerNavi(0);
		
		moPopularAdapter = new PopularListAdapter(getActivity(), getPopulars());
		moLvPopular.setAdapter(moPopularAdapter);
		// Sets the list's height to fit all items in the scroll view.
		resizeLv();
		
		startBannerTimer();
		
		//用户信息
		DBUser loDbUser = new DBUser(getActivity());
		Map<String, String> lmUser = loDbUser.getLastUser();
		loDbUser.close();
		// The flag is stored as text; parseBoolean gives true only for "true" in any letter case.
		if (lmUser != null
				&& lmUser.get("logged") != null
				&& Boolean.parseBoolean(lmUser.get("logged"))) {
			//登录了
			Business.getUserInfo(getActivity(), moHandler, Utils.getSessionId(getActivity()));
		}
		
		// A saved city is loaded right away; location may later replace it with a different city.
		String lsCity = Utils.getCfg(getActivity(), "city");
		if (lsCity != null) {
			moTvLocale.setText(lsCity);
			moProgressLoad = Utils.showProgress(getActivity(), "加载中...");
			Business.getMotherDishShopInfo(getActivity(), moHandler, lsCity);
		} else {
			moTvLocale.setText("定位中...");
		}
		// Location starts whether or not a city was saved; the listener stops the client after the
		// first fix that names a city.
		moLocClient.start();
		moLocClient.requestLocation();
	}
	
	private void setEventListeners() {
		moVpBanner.setOnPageChangeListener(new OnBannerPageChanged());
		moLlDinner.setOnClickListener(new OnDinner());
		moLlCoupon.setOnClickListener(new OnFavourable());
		moLlTakeOut.setOnClickListener(new OnTakeOut());
		moLvPopular.setOnItemClickListener(new OnPopularItemClick());
		moIvScan.setOnClickListener(new OnScan());
		moIvSearch.setOnClickListener(new OnSearchShop());
		moLlLocale.setOnClickListener(new OnSetCity());
	}
	
	/**
	 * Sets the label and reloads shop info only when the name differs from the saved one. psCity
	 * must not be null, since equals is called on it.
	 */
	public void selectCity(String psCity) {
		moTvLocale.setText(psCity);
		if (!psCity.equals(Utils.getCfg(getActivity(), "city"))) {
			Utils.setCfg(getActivity(), "city", psCity);
			moProgressLoad = Utils.showProgress(getActivity(), "加载中...");
			Business.getMotherDishShopInfo(getActivity(), moHandler, psCity);
		}
	}
	
	/**
	 * Every dot's layout and background is reset on each call, and only the selected index gets
	 * the selected drawable. Size is 8 dp, but the 15 margins are raw pixels. Exceptions are
	 * ignored.
	 */
	private void initForBannerNavi(int piSelectedIndex) {
		try {
			for (int i = 0; i < maNaviPoints.length; i++) {
				LinearLayout.LayoutParams loLayoutParams = new LinearLayout.LayoutParams(
						Utils.dp2px(getActivity(), 8), Utils.dp2px(getActivity(), 8));
				loLayoutParams.leftMargin = 15;
				loLayoutParams.rightMargin = 15;
				maNaviPoints[i].setLayoutParams(loLayoutParams);
				maNaviPoints[i].setBackgroundDrawable(getResources().getDrawable(
								i == piSelectedIndex ? R.drawable.bg_navi_point_selected
										: R.drawable.bg_navi_point_normal));
			}
		} catch (Exception e) {
		}	
	}
	
	/**
	 * Fixed banner data: two entries with flag, image path and url keys.
	 */
	private List<Map<String, String>> getBannerInfo() {
		List<Map<String, String>> llInfos = new ArrayList<Map<String, String>>();
		Map<String, String> lmInfo = new HashMap<String, String>();
		lmInfo.put("flag", "chi_huo");
		lmInfo.put("img", "uploads/imgs/banner_01.jpg");
		lmInfo.put("url", "http://www.dinner.example/");
		llInfos.add(lmInfo);
		lmInfo = new HashMap<String, String>();
		lmInfo.put("flag", "dai_jin_quan");
		lmInfo.put("img", "uploads/imgs/banner_02.jpg");
		lmInfo.put("url", "http://www.dinner.example/");
		llInfos.add(lmInfo);
		return llInfos;
	}
	
	/**
	 * Fixed list data whose order must match the positions in OnPopularItemClick; "img" holds a
	 * drawable resource id as a string.
	 */
	private List<Map<String, String>> getPopulars() {
		List<Map<String, String>> llPopulars = new ArrayList<Map<String, String>>();
		Map<String, String> lmPopular = new HashMap<String, String>();
		lmPopular.put("flag", "chi_huo");
		lmPopular.put("title", "吃货秒抢");
		lmPopular.put("intro", "你是吃货吗？等的就是你！");
		lmPopular.put("img", String.valueOf(R.drawable.popular_rob));
		llPopulars.add(lmPopular);
		lmPopular = new HashMap<String, String>();
		lmPopular.put("flag", "da_ren");
		lmPopular.put("title", "吃货达人");
		lmPopular.put("intro", "您想成为吃货达人吗？");
		lmPopular.put("img", String.valueOf(R.drawable.ic_daren));
		llPopulars.add(lmPopular);
		lmPopular = new HashMap<String, String>();
		lmPopular.put("flag", "video");
		lmPopular.put("title", "同城天眼");
		lmPopular.put("intro", "想看看店铺的实景吗？");
		lmPopular.put("img", String.valueOf(R.drawable.shop_queue_camera));
		llPopulars.add(lmPopular);
		return llPopulars;
	}
	
	/**
	 * The height is the sum of each item's measured height plus one divider between each pair. For
	 * example, 3 items of 100 px with a 2 px divider give 2 * 2 + 300 = 304. measure(0, 0)
	 * measures with unspecified width and height.
	 */
	private void resizeLv() {
		int totalHeight = 0;
		for (int i = 0; i < moPopularAdapter.getCount(); i++) {
			View listItem = moPopularAdapter.getView(i, null, moLvPopular);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		// The cast requires the list's parent to be a LinearLayout; the params object is changed
		// in place.
		LinearLayout.LayoutParams loParams = (LinearLayout.LayoutParams) moLvPopular.getLayoutParams();
		loParams.height = moLvPopular.getDividerHeight() * (moPopularAdapter.getCount() - 1) + totalHeight;
	}
	
	private void startBannerTimer() {
		TimerTask loTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the Timer thread, so it only posts a message and touches no views.
				moHandler.sendEmptyMessage(MSG_TYPE_BANNER_LOOPER);
			}
		};
		moBannerTimer = new Timer();
		// The first flip comes 4000 ms after start, then one every 4000 ms, until onDestroy.
		moBannerTimer.schedule(loTask, new Date(System.currentTimeMillis() + 4000), 4000);
	}
	
	/**
	 * Only selection matters here: it moves the highlighted dot to the new page.
	 */
	private class OnBannerPageChanged implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int piState) {
		}
		@Override
		public void onPageScrolled(int piIndex, float pfOffset, int piOffsetPixels) {
		}
		@Override
		public void onPageSelected(int piIndex) {
			initForBannerNavi(piIndex);
		}
	}
	private class OnSearchShop implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String lsKeyWord = moEtSearch.getText().toString();
			// Blank input is ignored; a non-blank keyword is passed untrimmed as the "search"
			// extra.
			if (lsKeyWord != null && lsKeyWord.trim().length() > 0) {
				Utils.gotoActivity(getActivity(), DinnerActivity.class, false, "search", lsKeyWord);
			}
		}
	}
	private class OnDinner implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.gotoActivity(getActivity(), DinnerActivity.class, false, null, null);
		}
	}
	private class OnFavourable implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.gotoActivity(getActivity(), CoinGoodsActivity.class, false, null, null);
		}
	}
	private class OnTakeOut implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Passes the application's mother-shop map as the "shop" extra; it is null until a
			// shop-info request succeeds or after one fails.
			Utils.gotoActivity(getActivity(), SelectFoodActivity.class, false, "shop", (Serializable) ((DinnerApp)HomePageFragment.this.getActivity().getApplication()).getMotherShop());
		}
	}
	private class OnPopularItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Class<? extends Activity> loClass = null;
			// Positions follow getPopulars: 0 rob, 1 da ren, 2 video; other positions do nothing.
			switch (position) {
			case 0: {
				loClass = SecondRobActivity.class;
			} break;
			case 1: {
				loClass = DaRenActivity.class;
			} break;
			case 2: {
				loClass = ShopVideoActivity.class;
			} break;
			default: return;
			}
			Utils.gotoActivity(getActivity(), loClass, false, null, null);
		}
	}
	private class OnScan implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.gotoActivity(getActivity(), CaptureActivity.class, false, null, null);
		}
	}
	private class OnSetCity implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the city list with request code 100.
			Utils.gotoActivityForResult(getActivity(), CityListActivity.class, false, 100, null, null);
		}
	}
	/**
	 * These getters give RefreshScrollView the header, title, prepare and progress views for its
	 * pull-to-refresh display.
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
		// A pull ends the refresh at once; no data is reloaded.
		moSv.stopRefresh();
	}
	/**
	 * Loading more is not handled; the call does nothing.
	 */
	@Override
	public void startLoad() {
	}
}
