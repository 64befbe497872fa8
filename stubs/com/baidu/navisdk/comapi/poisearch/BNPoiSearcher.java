// Stand-in for the navigation engine's POI searcher; results reach its observers by notifyObservers.
package com.baidu.navisdk.comapi.poisearch;

import com.baidu.navisdk.comapi.base.BNSubject;

public class BNPoiSearcher extends BNSubject {
	private static final BNPoiSearcher soInstance = new BNPoiSearcher();
	public int miNetMode = -1;

	public static BNPoiSearcher getInstance() {
		return soInstance;
	}

	public boolean asynSpaceSearchByCatalog(int piCatalog, Object poCenter, int piCount, int piNetMode) {
		miNetMode = piNetMode;
		return true;
	}
}
