package com.quanetix.android.images;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The channels' images in memory, by channel code.
 */
public class CatImageCache extends HashMap<Integer, Bitmap> {

	private static final CatImageCache instance = new CatImageCache();

	public static CatImageCache getCatImageCache() {
		return instance;
	}
}
