package com.quanetix.android.images;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;

/**
 * Images of the channels, kept in images/ in the data dir.
 */
public class BundleImage {

	public static void deleteImagesDir(Context context) {
		UBActivity.deleteDir(new File(UBActivity.getDataDir(context), "images/"));
	}
}
