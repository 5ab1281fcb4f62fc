package com.quanetix.android.sync;

/**
 * The user's favorites, kept in step with the server.
 */
public class SyncFavorites {

	private static SyncFavorites instance = null;

	public static synchronized void resetInstance() {
		instance = null;
	}
}
