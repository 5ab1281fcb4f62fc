package com.quanetix.android.medline;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The rows of a SocialFormatListView: one label per format.
 */
public class MedlineFormatAdapter extends ArrayAdapter<MedlineFormat> {

	public MedlineFormatAdapter(Activity activity, SocialFormatListView list, ArrayList<MedlineFormat> formats) {
		super(activity, android.R.layout.simple_list_item_1, formats);
	}
}
