package com.quanetix.android.medline;

import android.net.Uri;

import java.io.Serializable;
import java.text.ParseException;

/**
 * A Medline citation: its PMID and, when known, its title.
 */
public class Citation implements Serializable {

	private final String pmid;
	private final String title;

	public Citation(String pmid, String title) {
		this.pmid = pmid;
		this.title = title;
	}

	/**
	 * From a link such as "viewdb://medline?pmid=123" (the title is optional).
	 */
	public Citation(String link) throws ParseException {
		Uri uri = Uri.parse(link);
		pmid = uri.isHierarchical() ? uri.getQueryParameter("pmid") : null;
		if (pmid == null || pmid.isEmpty()) {
			throw new ParseException("no pmid in " + link, 0);
		}
		title = uri.getQueryParameter("title");
	}

	public String getPmid() {
		return pmid;
	}

	public String getTitle() {
		return title;
	}
}
