/*
 * Checks the welcome and main screens under Robolectric. WelcomeActivity shows a 4-page guide on
 * first launch and a single tappable image once the "has_opened" setting is true; both paths start
 * MainActivity. MainActivity's tabs switch its pager, and its banner must stop turning once the
 * activity is destroyed. Pager changes are made without animation and followed by idling the main
 * looper, so layout and posted work finish before any check.
 */
package com.mirivio.dinner;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mirivio.dinner.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstLaunchShowsGuidePagesAndLastPageOpensMain() {
		WelcomeActivity loActivity = Robolectric.setupActivity(WelcomeActivity.class);
		ViewPager loVp = (ViewPager) loActivity.findViewById(R.id.welcome_vp);
		assertEquals(View.VISIBLE, loVp.getVisibility());
		assertEquals(View.GONE, loActivity.findViewById(R.id.welcome_iv).getVisibility());
		assertEquals(4, loVp.getAdapter().getCount());
		// Jumps to the last page without scrolling. The idle lets the pager lay out that page
		// before its children are searched.
		loVp.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		View loLast = null;
		for (int i = 0; i < loVp.getChildCount(); i++) {
			// The only child with a click listener is taken to be the last guide page. Performing
			// its click must start MainActivity and finish the welcome screen.
			if (loVp.getChildAt(i).hasOnClickListeners()) loLast = loVp.getChildAt(i);
		}
		loLast.performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(loActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(loActivity.isFinishing());
	}

	@Test
	public void guidePagesSwipedPastAreTakenOutOfThePager() {
		WelcomeActivity loActivity = Robolectric.setupActivity(WelcomeActivity.class);
		ViewPager loVp = (ViewPager) loActivity.findViewById(R.id.welcome_vp);
		loVp.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		loVp.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		// After going to page 3 and back to 0, only 2 page views remain, which is page 0 and its
		// one neighbour.
		assertEquals(2, loVp.getChildCount());
	}

	@Test
	public void laterLaunchShowsOneImageAndTapOpensMain() {
		// The setting must be written before the activity is created, because creation chooses
		// between the guide and the single image.
		Utils.setCfg(RuntimeEnvironment.getApplication(), "has_opened", "true");
		WelcomeActivity loActivity = Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(View.GONE, loActivity.findViewById(R.id.welcome_vp).getVisibility());
		loActivity.findViewById(R.id.welcome_iv).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(loActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabTapSwitchesPage() {
		ActivityController<MainActivity> loController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity loActivity = loController.get();
		ViewPager loVp = (ViewPager) loActivity.findViewById(R.id.main_vp);
		assertEquals(0, loVp.getCurrentItem());
		loActivity.findViewById(R.id.main_ll_tab_mine).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The "mine" tab selects page 3 and marks itself with its selected icon and red text.
		assertEquals(3, loVp.getCurrentItem());
		assertEquals(View.VISIBLE, loActivity.findViewById(R.id.main_iv_tab_mine_selected).getVisibility());
		assertEquals(loActivity.getResources().getColor(R.color.bg_red),
				((TextView) loActivity.findViewById(R.id.main_tv_tab_mine)).getCurrentTextColor());
	}

	@Test
	public void bannerStopsTurningOnceMainIsDestroyed() throws Exception {
		ActivityController<MainActivity> loController = Robolectric.buildActivity(MainActivity.class).setup();
		ViewPager loBanner = (ViewPager) loController.get().findViewById(R.id.home_page_vp_banner);
		// The activity is destroyed and idled before the page is read, so any page change already
		// queued is counted in liPage.
		loController.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		int liPage = loBanner.getCurrentItem();
		// Waits 4.5 seconds of real time, then idles again to run anything a timer posted. The
		// banner page must not have changed.
		Thread.sleep(4500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(liPage, loBanner.getCurrentItem());
	}
}
