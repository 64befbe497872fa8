// Stand-in for the navigation engine's map controller: style mode, screen to map point, map events.
package com.baidu.navisdk.comapi.mapcontrol;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.nplatform.comapi.basestruct.GeoPoint;

public class BNMapController extends BNSubject {
	private static final BNMapController soInstance = new BNMapController();
	public int miStyleMode;

	public static BNMapController getInstance() {
		return soInstance;
	}

	public void setStyleMode(int piMode) {
		miStyleMode = piMode;
	}

	public BNMapController getMapController() {
		return this;
	}

	// No map is drawn here, so the screen plane is the map plane.
	public GeoPoint getGeoPosByScreenPos(int piX, int piY) {
		return new GeoPoint(piX, piY);
	}
}
