package com.quanetix.android.resource;

/**
 * A resource of the profile: its type (such as "SPL") and its extra data.
 */
public class ResourceRec {

	private final String type;
	private final String extra;

	public ResourceRec(String type, String extra) {
		this.type = type;
		this.extra = extra;
	}

	public String getType() {
		return type;
	}

	public String getExtra() {
		return extra;
	}
}
