/*
 * Builds a map from channel code to database lazily from the saved profile's channels, keeps it as
 * one shared instance, and rebuilds it on the next request after resetInstance.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.util.SparseArray;

import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SQLiteRec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The channels (categories) of the synced profile, by code.
 */
public class CategoriesDB {

	private static CategoriesDB instance = null;

	private final SparseArray<SQLiteRec> recs = new SparseArray<>();

	private CategoriesDB(Context context) {
		JSONArray channels = Profile.loadSavedProfile(context).optJSONArray("channels");
		// A profile without a "channels" array yields an empty map, so every lookup returns null.
		for (int i = 0; channels != null && i < channels.length(); i++) {
			JSONObject c = channels.optJSONObject(i);
			// A channel without a code is stored under 0, and a repeated code keeps the later
			// channel.
			recs.put(c.optInt("code"), new SQLiteRec(c.optString("db")));
		}
	}

	public static synchronized CategoriesDB getCategoriesDB(Context context) {
		if (instance == null) {
			instance = new CategoriesDB(context);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/**
	 * The channel's database, or null when the profile has no such channel.
	 */
	public SQLiteRec getSQLiteRec(int code) {
		return recs.get(code);
	}
}
