// Stand-in for the Baidu location SDK's LocationClient: the phone's fix comes from system properties dinner.location.city and dinner.location.addr.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler moHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mlListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption moOption = new LocationClientOption();
	private boolean mbStarted;

	public LocationClient(Context poContext) {
	}

	public void setLocOption(LocationClientOption poOption) {
		moOption = poOption;
	}

	public void registerLocationListener(BDLocationListener poListener) {
		mlListeners.add(poListener);
	}

	public void start() {
		mbStarted = true;
		requestLocation();
	}

	public void stop() {
		mbStarted = false;
	}

	/**
	 * One fix per start or call; the scan span goes unread, unlike Baidu's SDK, which repeats
	 * fixes every span of 1000 ms or more.
	 */
	public void requestLocation() {
		if (!mbStarted) {
			return;
		}
		moHandler.post(new Runnable() {
			public void run() {
				if (!mbStarted) {
					return;
				}
				String lsCity = System.getProperty("dinner.location.city");
				BDLocation loLoc = new BDLocation(lsCity,
						lsCity != null && moOption.mbNeedAddress ? System.getProperty("dinner.location.addr") : null);
				for (BDLocationListener loListener : new ArrayList<BDLocationListener>(mlListeners)) {
					if (mbStarted) {
						loListener.onReceiveLocation(loLoc);
					}
				}
			}
		});
	}
}
