package com.quanetix.android.utility;

import android.util.Log;

/**
 * Log wrapper used across the app.
 */
public class Logr {

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
