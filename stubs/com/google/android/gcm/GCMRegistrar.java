package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's registrar, which is not served here: whether this
 * device's registration is known to the app's server, kept in SharedPreferences, and a
 * registration, for which it does the push system's part.
 */
public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";
	private static final String ON_SERVER = "onServer";

	/**
	 * Hands the app's GCMIntentService a REGISTRATION with a new registration id.
	 */
	public static void register(Context context, String senderId) {
		context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(context.getPackageName())
				.putExtra("registration_id", UUID.randomUUID().toString()));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ON_SERVER, flag).apply();
	}
}
