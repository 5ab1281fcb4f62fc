/*
 * A single Robolectric run that drives the app from the splash screen through sign-in and sync to
 * the main screen. It prints one line per screen instead of asserting. Host supplies the server,
 * the service binding, the form post and the passing of results between activities.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): launches the app under Robolectric, its host here, does the host's
 * part only (server, disk, service binding, the sign-in page's form) and prints each screen.
 * Sign-in details come from -Dstart.user and -Dstart.password.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private static void show(String screen, String what) {
		System.out.println("[" + screen + "] " + what);
	}

	@Test
	public void start() throws Exception {
		Host.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View pb = main.findViewById(R.id.pb);
		// With no pb view the splash is reported as a custom page.
		show("splash", main.getString(R.string.app_name) + (pb == null ? ", custom page"
				: pb.getVisibility() == View.VISIBLE ? ", progress bar" : ""));
		SyncActivity sync = Host.next(main, SyncActivity.class);
		// Either the sign-in dialog appears or the sync activity finishes without one.
		Host.await(() -> ShadowDialog.getLatestDialog() != null || sync.isFinishing());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null) {
			WebView wv = d.findViewById(R.id.wv);
			show("sign-in", "page " + shadowOf(wv).getLastLoadedUrl());
			String user = System.getProperty("start.user", "");
			// Without a user name the run ends after printing the sign-in page.
			if (user.isEmpty()) {
				return;
			}
			Host.submit(wv, "user=" + user + "&password=" + System.getProperty("start.password", ""));
			// The wait ends when the dialog closes, meaning accepted, or when an alert shows,
			// meaning refused.
			Host.await(() -> !d.isShowing() || !Host.alert().isEmpty());
			if (!Host.alert().isEmpty()) {
				show("sign-in", "refused: " + Host.alert());
				return;
			}
			// After sign-in the first sync activity starts a second one; its result is handed back
			// before waiting on the first.
			SyncActivity second = Host.next(sync, SyncActivity.class);
			Host.await(second::isFinishing);
			show("sync", ((TextView) second.findViewById(R.id.sync_phase_text_view)).getText().toString());
			Host.back(sync, second);
		}
		Host.await(sync::isFinishing);
		// Only the keys of the result extras are printed.
		show("sync", "done: " + String.join(",", shadowOf(sync).getResultIntent().getExtras().keySet()));
		Host.back(main, sync);
		WebView home = main.findViewById(R.id.wv);
		// If main finished it is reported as closed; otherwise the home page URL is printed.
		show("main", main.isFinishing() ? "closed" : "home page " + shadowOf(home).getLastLoadedUrl());
	}
}
