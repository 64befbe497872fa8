/*
 * One Robolectric test that drives route-guide classes through observer notifications and button
 * clicks and prints what each step reached instead of asserting. It works in four steps on one
 * Activity: picking a map point, a day/night event, the search button in two FSM states, and
 * space-search results online and then offline. Singletons such as BNMapController, RouteGuideFSM
 * and BNPoiSearcher are static, so values set in one step stay set for the steps after it.
 */
package com.baidu.navisdk.ui.routeguide.subview;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

// The SDK host's part for the route-guide pieces: mvn -B test -Dtest=PickPointExample -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class PickPointExample {
	@Test
	public void run() {
		// setup() takes the activity through create, start and resume, so views can be attached
		// and clicked.
		Activity loAct = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout loBox = new FrameLayout(loAct);
		loAct.setContentView(loBox);
		PickPointView loPick = new PickPointView(loAct, loBox, null);
		loPick.d();
		// The static pick-point type is set first. Then a synthetic ACTION_UP at x 120.5, y 340.9
		// goes out through the map controller's observers, and the confirm button is clicked. The
		// printed end point is whatever moEnd holds after that sequence.
		RGCacheStatus.sPickPointType = 2;
		BNMapController.getInstance().notifyObservers(2, 514, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120.5f, 340.9f, 0));
		loBox.findViewById(R.id.btn_confirm_pickpoint).performClick();
		System.out.println("pick: end point handed to a.b = " + com.baidu.navisdk.ui.routeguide.a.b.a().moEnd);

		BNSubject loDayNight = new BNSubject();
		BNavigator loNav = new BNavigator(loDayNight);
		// The event is sent on the BNSubject handed to BNavigator, and the printout reads the
		// controller's style mode and the dashboard flag afterwards.
		loDayNight.notifyObservers(1, 3, null);
		System.out.println("day/night event 3: style mode " + BNMapController.getInstance().miStyleMode + ", dashboard day background " + loNav.mSimpleDashboardView.mbDayBmp);

		i loPanel = new i(loAct);
		// The same button is clicked twice, with the FSM state and BNavConfig.pRGLocateMode
		// changed in between; msLast is read after each click so the two results can be compared.
		RouteGuideFSM.getInstance().msState = "SpaceSearch";
		loPanel.moSearchButton.performClick();
		String lsIn = loPanel.msLast;
		RouteGuideFSM.getInstance().msState = "Car3D";
		BNavConfig.pRGLocateMode = 1;
		loPanel.moSearchButton.performClick();
		System.out.println("search button: in SpaceSearch panel." + lsIn + "(), outside panel." + loPanel.msLast + "()");

		L loHost = new L(loAct);
		SearchArg loArg = new SearchArg();
		loArg.mPoiList = Arrays.asList("加油站", "停车场");
		// Posts a result with two place names, then prints the host's poi list and G.
		BNPoiSearcher.getInstance().notifyObservers(3, 258, loArg);
		System.out.println("space search 258: host got " + loHost.moPoiList + ", searches " + loHost.G);
		// Clearing the active network info on the shadow ConnectivityManager makes
		// getActiveNetworkInfo return null for the rest of the test.
		shadowOf((ConnectivityManager)loAct.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BNPoiSearcher.getInstance().notifyObservers(3, 259, loArg);
		// getTextOfLatestToast gives null if no toast was shown after the offline notification.
		System.out.println("space search 259 offline: toast " + ShadowToast.getTextOfLatestToast());
	}
}
