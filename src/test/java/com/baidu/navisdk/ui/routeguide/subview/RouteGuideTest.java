/*
 * Drives route-guide views and controllers by pushing events through their observer subjects and
 * singletons, then reading back the public fields those events change. Static state such as
 * RGCacheStatus.sPickPointType, RouteGuideFSM's msState and BNavConfig.pRGLocateMode is set right
 * before each event. That way, the branch taken is chosen by the values shown.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.baidu.navisdk.R;
import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;
import com.baidu.navisdk.comapi.poisearch.BNPoiSearcher;
import com.baidu.navisdk.comapi.poisearch.BNPoiSearcherObserver.SearchArg;
import com.baidu.navisdk.ui.routeguide.BNavConfig;
import com.baidu.navisdk.ui.routeguide.BNavigator;
import com.baidu.navisdk.ui.routeguide.fsm.RouteGuideFSM;
import com.baidu.navisdk.ui.routeguide.model.RGCacheStatus;

@RunWith(RobolectricTestRunner.class)
public class RouteGuideTest {

	/**
	 * Builds an ACTION_UP MotionEvent at (x, y) and sends it to the map controller's observers
	 * under the codes 2 and 514. The pick-point test below uses this path to register every tap.
	 */
	static void tap(float x, float y) {
		BNMapController.getInstance().notifyObservers(2, 514, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void tapThenConfirmHandsEndAndViaPointUntilHidden() {
		Activity loAct = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout loBox = new FrameLayout(loAct);
		loAct.setContentView(loBox);
		PickPointView loPick = new PickPointView(loAct, loBox, null);
		loPick.d();
		RGCacheStatus.sPickPointType = 2;
		// The float coordinates are truncated when stored, so 12.7 and 30.2 come back as (12,30)
		// in the assertion below.
		tap(12.7f, 30.2f);
		loBox.findViewById(R.id.btn_confirm_pickpoint).performClick();
		assertEquals("(12,30)", com.baidu.navisdk.ui.routeguide.a.b.a().moEnd.toString());
		RGCacheStatus.sPickPointType = 1;
		tap(5, 6);
		// With the type set to 1, the point is committed through this controller notification
		// instead of the confirm button, and the earlier tap at (5,6) is expected as moVia.
		BNMapController.getInstance().notifyObservers(1, 263, null);
		assertEquals("(5,6)", com.baidu.navisdk.ui.routeguide.a.b.a().moVia.toString());
		loPick.e();
		// After e(), a further tap must leave the box's second child hidden.
		tap(7, 8);
		assertEquals(View.GONE, loBox.getChildAt(1).getVisibility());
	}

	@Test
	public void dayNightSetsStyleAndDashboard() {
		BNSubject loDayNight = new BNSubject();
		BNavigator loNav = new BNavigator(loDayNight);
		// Each notification on the subject handed to BNavigator sets the map controller's
		// miStyleMode to the same code and flips the dashboard's mbDayBmp: 2 gives true, 3 gives
		// false.
		loDayNight.notifyObservers(1, 2, null);
		assertEquals(2, BNMapController.getInstance().miStyleMode);
		assertTrue(loNav.mSimpleDashboardView.mbDayBmp);
		loDayNight.notifyObservers(1, 3, null);
		assertEquals(3, BNMapController.getInstance().miStyleMode);
		assertEquals(false, loNav.mSimpleDashboardView.mbDayBmp);
	}

	@Test
	public void searchButtonInAndOutOfSpaceSearch() {
		i loPanel = new i(RuntimeEnvironment.getApplication());
		// The FSM state string is set just before each click, so it picks the button's branch:
		// SpaceSearch leaves "j" in msLast, while Car3D with locate mode 2 leaves the locate-mode
		// name.
		RouteGuideFSM.getInstance().msState = "SpaceSearch";
		loPanel.moSearchButton.performClick();
		assertEquals("j", loPanel.msLast);
		RouteGuideFSM.getInstance().msState = "Car3D";
		BNavConfig.pRGLocateMode = 2;
		loPanel.moSearchButton.performClick();
		assertEquals("searchInLocateMode2", loPanel.msLast);
	}

	@Test
	public void spaceSearchResultAndNoNetworkToast() {
		Context loCtx = RuntimeEnvironment.getApplication();
		L loHost = new L(loCtx);
		SearchArg loArg = new SearchArg();
		loArg.mPoiList = Arrays.asList("a", "b");
		// A code 258 result must reach the L instance through BNPoiSearcher's observers. After the
		// active network is cleared through the ConnectivityManager shadow, code 259 must toast
		// the network-error string.
		BNPoiSearcher.getInstance().notifyObservers(3, 258, loArg);
		assertEquals(loArg.mPoiList, loHost.moPoiList);
		assertEquals(1, loHost.G);
		shadowOf((ConnectivityManager)loCtx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BNPoiSearcher.getInstance().notifyObservers(3, 259, loArg);
		assertEquals(loCtx.getString(R.string.nsdk_string_rg_space_search_network_error), ShadowToast.getTextOfLatestToast());
	}
}
