package com.quanetix.android.sync;

/**
 * The user's settings from the server. Nothing in this build caches one yet, so a sync has nothing of it to drop.
 */
public class UBUserSettingsDB {

	public static void resetInstance() {
	}
}
