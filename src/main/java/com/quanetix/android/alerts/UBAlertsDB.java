package com.quanetix.android.alerts;

/**
 * The user's alerts, kept after a sync. Nothing in this build caches one yet, so a sync has nothing of it to drop.
 */
public class UBAlertsDB {

	public static void resetInstance() {
	}
}
