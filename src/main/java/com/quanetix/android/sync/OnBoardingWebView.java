package com.quanetix.android.sync;

/**
 * Onboarding: how the user got an active key.
 */
public class OnBoardingWebView {

	public enum SignInFlag { sign_in, google_purchased }
}
