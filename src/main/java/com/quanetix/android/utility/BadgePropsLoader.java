package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.util.Properties;

/**
 * The badge counts shown on the app's screens, kept in a properties file in the data dir.
 */
public class BadgePropsLoader {

	private static BadgePropsLoader instance = null;

	private final Properties props = new Properties();

	private BadgePropsLoader(Context context) {
		PropsLoader.load(new File(UBActivity.getDataDir(context), "badge.properties"), props);
	}

	public static synchronized BadgePropsLoader getProperties(Context context) {
		if (instance == null) {
			instance = new BadgePropsLoader(context);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}
}
