package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quanetix.android.view.InAppWebView;

/**
 * The in-app browser: InAppWebView on the extras' url, with the app bar, title, back arrow and
 * done button they ask for. It finishes when the page asks to be dismissed.
 */
public class WebActivity extends UBActivity {

	private InAppWebView iawv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		getSupportActionBar().hide();
		iawv = new InAppWebView(this, i.getStringExtra(IntentExtraField.url.name()),
				new Handler(Looper.getMainLooper(), msg -> {
					finish();
					return true;
				}),
				i.getBooleanExtra(IntentExtraField.use_app_bar.name(), false),
				i.getStringExtra(IntentExtraField.app_bar_title.name()),
				i.getBooleanExtra(IntentExtraField.use_back_arrow.name(), false),
				i.getBooleanExtra(IntentExtraField.use_done_button.name(), false), null);
		setContentView(iawv.getView());
	}

	@Override
	public void onBackPressed() {
		if (!iawv.navigateBack()) {
			super.onBackPressed();
		}
	}
}
