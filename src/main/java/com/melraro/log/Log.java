/*
 * Thin pass-through to android.util.Log. println logs at info level under one fixed tag, and the
 * other methods forward the caller's tag and message at their own level.
 */
package com.melraro.log;

public class Log {
	private static final String TAG = "melraro";

	public static void println(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void wtf(String tag, String msg) {
		android.util.Log.wtf(tag, msg);
	}
}
