/*
 * d, e and i pass the message through String.valueOf to Log at debug, error and info level.
 */
package com.syrolia.ui.util;

import android.util.Log;

import com.syrolia.chengchebao.BuildConfig;

/**
 * Log wrapper with one tag for the whole app. A null message is logged as "null", since
 * callers pass e.getMessage().
 */
public class AutoLog {

	private static final String TAG = "chengchebao";

	/** Turns on the debug-only output; follows the build type. */
	public static boolean debugMode = BuildConfig.DEBUG;

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/**
	 * Logs under the caller's tag instead of TAG.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
