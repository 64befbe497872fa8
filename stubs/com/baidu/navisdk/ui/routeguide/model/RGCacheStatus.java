// Stand-in for the navigation engine's route-guide cache status.
package com.baidu.navisdk.ui.routeguide.model;

public class RGCacheStatus {
	public static int sPickPointType;
}
