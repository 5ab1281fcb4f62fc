package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

/**
 * Medline (PubMed) as a content category: where its server calls go, and whether the account
 * has it (a MEDLINE resource in the profile).
 */
public class MedlineCategory {

	private final String baseUrl;
	private final boolean enabled;

	public MedlineCategory(Context context) {
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + UBActivity.getMainServletName() + "/";
		enabled = ResourceDB.getResourceDB(context).getResourceByType(context, "MEDLINE") != null;
	}

	/**
	 * The base of the Medline calls, ending in "/".
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	public boolean getMedlineEnabled() {
		return enabled;
	}
}
