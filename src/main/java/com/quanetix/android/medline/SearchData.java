/*
 * Parses the term parameter out of a query string and keeps it trimmed, rejecting a null query or
 * a blank term.
 */
package com.quanetix.android.medline;

import android.net.Uri;

import java.io.Serializable;
import java.text.ParseException;

/**
 * A Medline search, from a URL query such as "term=aspirin".
 */
public class SearchData implements Serializable {

	private final String term;

	public SearchData(String query) throws ParseException {
		// The "?" prefix lets the bare query parse as a URI query, so "term=aspirin&x=1" gives
		// "aspirin".
		String t = query == null ? null : Uri.parse("?" + query).getQueryParameter("term");
		if (t == null || t.trim().isEmpty()) {
			throw new ParseException("no search term in " + query, 0);
		}
		term = t.trim();
	}

	public String getTerm() {
		return term;
	}
}
