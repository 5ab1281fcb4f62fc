package com.quanetix.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.quanetix.android.medline.MedlSignIn;

/** Example host of MedlSignIn (nothing in the app opens it): counts the sign-ins it is told of. */
public class MedlSignInExample extends UBActivity {

	MedlSignIn signIn;
	int signedIn = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(R.layout.medl_sign_in, null);
		setContentView(vg);
		signIn = new MedlSignIn(vg);
		signIn.setup(this, getSupportFragmentManager(), new Handler(Looper.getMainLooper(), m -> ++signedIn > 0));
	}
}
