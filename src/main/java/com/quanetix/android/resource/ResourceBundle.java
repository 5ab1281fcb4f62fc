package com.quanetix.android.resource;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Images of the profile's resources in memory, by name.
 */
public class ResourceBundle {

	private static final HashMap<String, Bitmap> imageCache = new HashMap<>();

	public static void clearImageCache() {
		synchronized (imageCache) {
			imageCache.clear();
		}
	}
}
