package com.quanetix.android;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Base of the app's screens, with the helpers they share.
 */
public class UBActivity extends AppCompatActivity {

	/**
	 * Names of the extras passed between the app's screens.
	 */
	public enum IntentExtraField {
		app_bar_title,
		can_restore,
		exit_app,
		iap_buy,
		image_link_info,
		initial_syncing_done,
		record,
		reset_app,
		show_init,
		sync_notification,
		url,
		use_app_bar,
		use_back_arrow,
		use_done_button
	}

	/**
	 * The app's files dir, ending in "/".
	 */
	public static String getDataDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * Deletes the file or folder with all it holds; a missing one is fine.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}
}
