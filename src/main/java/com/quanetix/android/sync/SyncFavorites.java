package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The user's favorites, kept in step with the server in favorites.json in the data dir.
 */
public class SyncFavorites {

	public static final String FILE_NAME = "favorites.json";

	private static SyncFavorites instance = null;

	private final Context context;

	private SyncFavorites(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SyncFavorites getSyncFavorites(Context context) {
		if (instance == null) {
			instance = new SyncFavorites(context);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/**
	 * Fetches the favorites from the server into local storage; blocking runs it on this thread,
	 * else on a new one. done, if any, hears when it is over (what 0 when stored, 1 when not).
	 */
	public void sync(boolean blocking, final Handler done) {
		Runnable r = () -> {
			JSONObject json = PalmHelper.readJSON(context, UBActivity.getServletCallUrl(context, "favorites"));
			boolean stored = json != null && json.has("favorites");
			if (stored) {
				try (FileOutputStream out = new FileOutputStream(new File(UBActivity.getDataDir(context), FILE_NAME))) {
					out.write(json.optJSONArray("favorites").toString().getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					Logr.e("ub-favorites", "can't store the favorites: " + e);
					stored = false;
				}
			}
			if (done != null) {
				done.sendEmptyMessage(stored ? 0 : 1);
			}
		};
		if (blocking) {
			r.run();
		} else {
			new Thread(r).start();
		}
	}
}
