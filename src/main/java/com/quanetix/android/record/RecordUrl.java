package com.quanetix.android.record;

import java.io.Serializable;

/**
 * A record's link, "app:&lt;channel code&gt;/&lt;record name&gt;"; the code is -1 when the link has none.
 */
public class RecordUrl implements Serializable {

	private int catCode = -1;
	private String name = "";

	public RecordUrl(String url) {
		String[] parts = url.substring(url.indexOf(':') + 1).split("/", 2);
		try {
			catCode = Integer.parseInt(parts[0]);
			name = parts.length > 1 ? parts[1] : "";
		} catch (NumberFormatException e) {
			// no channel code: the record can't be found
		}
	}

	public int getCatCode() {
		return catCode;
	}

	public String getName() {
		return name;
	}
}
