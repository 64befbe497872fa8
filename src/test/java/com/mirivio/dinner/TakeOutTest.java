package com.mirivio.dinner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.server.DinnerServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakeOutTest {
	private DinnerServer moServer;

	@Before
	public void setUp() {
		moServer = TestServer.start();
		System.setProperty("dinner.location.city", "西安市");
	}

	@After
	public void tearDown() {
		moServer.stop();
		System.clearProperty("dinner.location.city");
	}

	private static void settle() {
		TestServer.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	private static String text(Activity poActivity, int piId) {
		return ((TextView) poActivity.findViewById(piId)).getText().toString();
	}

	private static Intent next(Activity poActivity) {
		return shadowOf(poActivity).getNextStartedActivity();
	}

	private static void click(Activity poActivity, int piId) {
		poActivity.findViewById(piId).performClick();
	}

	@Test
	public void homeShowsLocatedCityAndItsShopAndOpensScreens() {
		Utils.setCfg(RuntimeEnvironment.getApplication(), "city", "北京");
		MainActivity loMain = Robolectric.setupActivity(MainActivity.class);
		settle();
		assertEquals("西安", text(loMain, R.id.home_page_tv_locale));
		Map<String, String> lmShop = ((DinnerApp) loMain.getApplication()).getMotherShop();
		assertEquals("母菜坊西安店", lmShop.get("name"));
		click(loMain, R.id.home_page_ll_take_out);
		assertEquals(lmShop, next(loMain).getSerializableExtra("shop"));
		((TextView) loMain.findViewById(R.id.home_page_et_search)).setText("面");
		click(loMain, R.id.home_page_iv_search);
		assertEquals("面", next(loMain).getStringExtra("search"));
		ViewPager loVp = (ViewPager) loMain.findViewById(R.id.home_page_vp_banner);
		loVp.getChildAt(0).performClick();
		assertEquals(WebViewActivity.class.getName(), next(loMain).getComponent().getClassName());
		ListView loLv = (ListView) loMain.findViewById(R.id.home_page_lv_polular);
		Class<?>[] laScreens = { SecondRobActivity.class, DaRenActivity.class, ShopVideoActivity.class };
		for (int i = 0; i < 3; i++) {
			loLv.performItemClick(null, i, i);
			assertEquals(laScreens[i].getName(), next(loMain).getComponent().getClassName());
		}
	}

	private static Intent pickCity(int piGroup, int piChild) {
		CityListActivity loCities = Robolectric.buildActivity(CityListActivity.class).setup().get();
		ExpandableListView loElv = (ExpandableListView) loCities.findViewById(R.id.city_list_elv);
		assertEquals("西安", loElv.getExpandableListAdapter().getChild(0, 0));
		loElv.performItemClick(null, loElv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(piGroup, piChild)), 0);
		assertEquals(CityListActivity.RESULT_CODE_OK, shadowOf(loCities).getResultCode());
		return shadowOf(loCities).getResultIntent();
	}

	@Test
	public void pickedCityReloadsHomeShopAndUnsupportedFallsBack() {
		MainActivity loMain = Robolectric.setupActivity(MainActivity.class);
		settle();
		click(loMain, R.id.home_page_ll_locale);
		Intent loStarted = shadowOf(loMain).getNextStartedActivityForResult().intent;
		assertEquals(CityListActivity.class.getName(), loStarted.getComponent().getClassName());
		Intent loPicked = pickCity(3, 0);
		assertEquals("广州", loPicked.getStringExtra("city"));
		shadowOf(loMain).receiveResult(loStarted, CityListActivity.RESULT_CODE_OK, loPicked);
		settle();
		assertEquals("广州", text(loMain, R.id.home_page_tv_locale));
		assertEquals("母菜坊广州店", ((DinnerApp) loMain.getApplication()).getMotherShop().get("name"));
		shadowOf(loMain).receiveResult(loStarted, CityListActivity.RESULT_CODE_OK, pickCity(1, 1));
		settle();
		assertEquals("您选择的城市尚未开通同城吃货", ShadowToast.getTextOfLatestToast());
		assertEquals("重庆", Utils.getCfg(loMain, "city"));
		assertEquals("母菜坊重庆店", ((DinnerApp) loMain.getApplication()).getMotherShop().get("name"));
	}
}
