package com.quanetix.android.sync;

/**
 * The user's notes, kept in step with the server. Nothing in this build caches one yet, so a sync has nothing of it to drop.
 */
public class SyncNotes {

	public static void resetInstance() {
	}
}
