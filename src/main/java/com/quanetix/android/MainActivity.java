package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SplashScreen;
import com.quanetix.android.view.AppInfoView;

/**
 * The launcher: shows the splash, has SyncActivity sign the user in and sync when there is no
 * customer key or no synced profile, and ends when SyncActivity says exit_app or, before the
 * home shows, ends without a result.
 */
public class MainActivity extends UBActivity {

	public static boolean activityIsActive = false;

	private SplashScreen splash;

	private boolean homeShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		splash = new SplashScreen(this);
		splash.setContent(this);
		PropsLoader props = PropsLoader.getProperties(this);
		String ck = props.getCustomerKey();
		if (ck == null || ck.isEmpty() || Profile.loadSavedProfile(this).length() == 0) {
			openSyncActivity(this);
		} else {
			onReady();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		activityIsActive = true;
	}

	@Override
	public void onPause() {
		activityIsActive = false;
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle b = data == null ? null : data.getExtras();
		if (b == null) {
			if (!homeShowing) {
				finish();
			}
			return;
		}
		if (b.containsKey(IntentExtraField.exit_app.name())) {
			finish();
		} else if (b.getBoolean(IntentExtraField.initial_syncing_done.name(), false)) {
			onReady();
		}
	}

	/**
	 * Has SyncActivity's dialog buy the product.
	 */
	public void processInAppAction(InAppAction iaa) {
		openSyncActivity(this, true, false, iaa);
	}

	/**
	 * The content is synced: the splash is told 100 and the home (the server's app-info page)
	 * shows; a custom splash meant for the foreground shows over it for its duration. A device not
	 * yet registered with the server asks the push system for a registration.
	 */
	private void onReady() {
		splash.setProgress(100);
		setContentView(R.layout.home);
		homeShowing = true;
		if (!GCMRegistrar.isRegisteredOnServer(this)) {
			GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
		}
		new AppInfoView(this, findViewById(R.id.wv), findViewById(R.id.no_data_tv), findViewById(R.id.progress_wheel_rl),
				getServletCallUrl(this, "appinfo?lang=" + AppInfoView.getLanguage(this)));
		if (splash.getIsCustom() && splash.getWhen() == SplashScreen.When.FG) {
			splash.addContent(this);
		}
	}
}
