// Stand-in for the navigation engine's LogUtil, onto android.util.Log.
package com.baidu.navisdk.util.common;

import android.util.Log;

public class LogUtil {
	public static void e(String psTag, String psMsg) {
		Log.e(psTag, psMsg);
	}
}
