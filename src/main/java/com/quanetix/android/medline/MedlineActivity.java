package com.quanetix.android.medline;

import android.os.Bundle;

import com.quanetix.android.UBActivity;

/**
 * The Medline screen, on a citation or on a search's results (extras "citation" / "search").
 */
public class MedlineActivity extends UBActivity {

	public static final String CITATION = "citation";
	public static final String SEARCH = "search";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, MedlCitationFrag.newInstance(
					(Citation) getIntent().getSerializableExtra(CITATION),
					(SearchData) getIntent().getSerializableExtra(SEARCH))).commit();
		}
	}
}
