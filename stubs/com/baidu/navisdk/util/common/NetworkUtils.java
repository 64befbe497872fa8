// Stand-in for the navigation engine's NetworkUtils: reads the phone's network state.
package com.baidu.navisdk.util.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static boolean isNetworkAvailable(Context poContext) {
		ConnectivityManager loCm = (ConnectivityManager)poContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo loInfo = loCm == null ? null : loCm.getActiveNetworkInfo();
		return loInfo != null && loInfo.isConnected();
	}
}
