/*
 * Shows one centered page of the sign-in slideshow. newInstance stores the page's enum ordinal,
 * and onCreateView uses it to index the medl_slideshow string array.
 */
package com.quanetix.android.medline;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;

/**
 * A page of MedlSignIn's slideshow: one text from the medl_slideshow array.
 */
public class MedlSignInSlideShowFrag extends Fragment {

	public enum FragType { slideshow_page_0, slideshow_page_1, slideshow_page_2, slideshow_page_3 }

	private static final String TYPE = "type";

	public static MedlSignInSlideShowFrag newInstance(FragType type) {
		MedlSignInSlideShowFrag f = new MedlSignInSlideShowFrag();
		Bundle args = new Bundle();
		// The ordinal is the array index, so slideshow_page_2 shows the third string. Reordering
		// the enum changes which text each page gets, and the array needs an entry for every
		// constant.
		args.putInt(TYPE, type.ordinal());
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(48, 48, 48, 48);
		// The one-argument setTextSize takes scaled pixels, while setPadding above takes raw
		// pixels.
		tv.setTextSize(20);
		tv.setText(getResources().getStringArray(R.array.medl_slideshow)[requireArguments().getInt(TYPE)]);
		return tv;
	}
}
