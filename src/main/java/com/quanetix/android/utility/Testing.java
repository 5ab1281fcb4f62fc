package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.R;

/**
 * Whether this is a testing build of the app (the is_testing_app resource); false as shipped.
 */
public class Testing {

	public static boolean getIsTestingApp(Context context) {
		return context.getResources().getBoolean(R.bool.is_testing_app);
	}
}
