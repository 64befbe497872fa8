// Stand-in for the navigation engine's POI search observer and its result argument.
package com.baidu.navisdk.comapi.poisearch;

import java.util.List;

import com.baidu.navisdk.comapi.base.BNObserver;

public interface BNPoiSearcherObserver extends BNObserver {
	public static class SearchArg {
		public int mNetMode;
		public List<?> mPoiList;
	}
}
