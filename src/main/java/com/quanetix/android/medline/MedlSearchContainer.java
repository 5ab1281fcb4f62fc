package com.quanetix.android.medline;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/**
 * The Medline screens' frame.
 */
public class MedlSearchContainer {

	/**
	 * Puts the Medline action bar (back arrow and title, "PubMed" when null) in ab.
	 */
	public static void setUpMedlineActionBar(UBActivity activity, ActionBar ab, boolean showBackArrow, String title) {
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(R.layout.medl_action_bar);
		View custom = ab.getCustomView();
		custom.findViewById(R.id.back_button_iv).setVisibility(showBackArrow ? View.VISIBLE : View.GONE);
		((TextView) custom.findViewById(R.id.medl_ab_title)).setText(title == null ? activity.getString(R.string.medline_title) : title);
	}
}
