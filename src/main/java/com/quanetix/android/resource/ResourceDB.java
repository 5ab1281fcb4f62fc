/*
 * Lazily builds one shared list of ResourceRec from the saved profile's resources array and
 * answers lookups by type. Access to the singleton is synchronized. resetInstance drops it, so the
 * next getResourceDB rereads the profile, for example after a new one is saved.
 */
package com.quanetix.android.resource;

import android.content.Context;

import com.quanetix.android.sync.Profile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The resources of the synced profile.
 */
public class ResourceDB {

	private static ResourceDB instance = null;

	private final ArrayList<ResourceRec> recs = new ArrayList<>();

	private ResourceDB(Context context) {
		JSONArray resources = Profile.loadSavedProfile(context).optJSONArray("resources");
		// A missing resources array, as in the empty profile before a first sync, leaves the list
		// empty.
		for (int i = 0; resources != null && i < resources.length(); i++) {
			JSONObject r = resources.optJSONObject(i);
			recs.add(new ResourceRec(r.optString("type"), r.optString("extra")));
		}
	}

	public static synchronized ResourceDB getResourceDB(Context context) {
		if (instance == null) {
			instance = new ResourceDB(context);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	/**
	 * The first resource of the type, or null.
	 */
	public ResourceRec getResourceByType(Context context, String type) {
		for (ResourceRec rec : recs) {
			// The scan runs in profile order and the first match wins, so a later resource of the
			// same type is never returned.
			if (rec.getType().equals(type)) {
				return rec;
			}
		}
		return null;
	}
}
