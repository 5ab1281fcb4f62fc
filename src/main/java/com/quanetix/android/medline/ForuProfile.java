package com.quanetix.android.medline;

/**
 * The user's Medline "for you" profile. Nothing in this build caches one yet, so a sync has nothing of it to drop.
 */
public class ForuProfile {

	public static void resetInstance() {
	}
}
