package com.quanetix.android.sync;

/**
 * The settings of the user's group from the server. Nothing in this build caches one yet, so a sync has nothing of it to drop.
 */
public class UBGroupSettingsDB {

	public static void resetInstance() {
	}
}
