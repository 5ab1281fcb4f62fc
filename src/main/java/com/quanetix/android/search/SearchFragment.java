/*
 * Inflates the search field and prefills it with the string given to newInstance, if any.
 */
package com.quanetix.android.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;

/**
 * A search field; its text is kept in the fragment's saved state.
 */
public class SearchFragment extends Fragment {

	private static final String SEARCH_STRING = "search_string";

	public static SearchFragment newInstance(String searchString) {
		SearchFragment sf = new SearchFragment();
		Bundle args = new Bundle();
		// The string travels in the arguments bundle, which the framework keeps when it recreates
		// the fragment.
		args.putString(SEARCH_STRING, searchString);
		sf.setArguments(args);
		return sf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		EditText et = (EditText) inflater.inflate(R.layout.search_fragment, container, false);
		String searchString = getArguments().getString(SEARCH_STRING);
		// A null string leaves whatever text the inflated layout already has.
		if (searchString != null) {
			et.setText(searchString);
		}
		return et;
	}
}
