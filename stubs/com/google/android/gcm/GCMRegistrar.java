package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the GCM client library's registrar, which is not served here: whether this
 * device's registration is known to the app's server, kept in SharedPreferences.
 */
public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";
	private static final String ON_SERVER = "onServer";

	public static boolean isRegisteredOnServer(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ON_SERVER, flag).apply();
	}
}
