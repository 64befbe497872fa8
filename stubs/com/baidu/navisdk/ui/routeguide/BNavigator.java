// Stand-in for the navigation engine's navigator: its dashboard view and its day/night observer.
package com.baidu.navisdk.ui.routeguide;

import com.baidu.navisdk.comapi.base.BNSubject;

public class BNavigator {
	public final Dashboard mSimpleDashboardView = new Dashboard();

	public BNavigator(BNSubject poDayNight) {
		poDayNight.addObserver(new BNavigatorDayNightObserver(this));
	}

	public static class Dashboard {
		public Boolean mbDayBmp;

		public void setBackgroundBmp(boolean pbDay) {
			mbDayBmp = pbDay;
		}
	}
}
