/*
 * Covers SyncActivity: first sign-in through the dialog web view, channel download, redirect to an
 * in-use page, the error and low-space exits, the notification posted while a sync is left, and
 * how a preliminary customer key is promoted. It also checks the JavaScript files SQLStyleJS
 * writes and how SplashScreen picks a custom or default splash. Outcomes are read from the result
 * intent's extra keys, the phase text, PropsLoader properties and files under the files directory.
 * syncWith stores a key before building the activity so the sync starts with it.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SQLStyleJS;
import com.quanetix.android.utility.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private Application app;
	private PropsLoader props;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		props = PropsLoader.getProperties(app);
	}

	/**
	 * Joins the result extras' key names with commas; with one extra it is just that key, so tests
	 * compare it directly. A missing result intent or extras raises NullPointerException.
	 */
	private static String extras(Activity a) {
		return String.join(",", shadowOf(a).getResultIntent().getExtras().keySet());
	}

	private SyncActivity syncWith(String ck) {
		props.setCustomerKey(app, ck);
		return Robolectric.buildActivity(SyncActivity.class).setup().get();
	}

	private static String text(Activity a) {
		return ((TextView) a.findViewById(R.id.sync_phase_text_view)).getText().toString();
	}

	/**
	 * Fetches the DATAOUT JavaScript interface of the activity's web view so tests can call
	 * sendData directly instead of through page script.
	 */
	private static SignInWebView.DataOut dataOut(Activity a) {
		return (SignInWebView.DataOut) shadowOf((WebView) a.findViewById(R.id.wv)).getJavascriptInterface("DATAOUT");
	}

	@Test
	public void newUserSignsInThenSyncs() throws Exception {
		// With no key stored the activity opens a sign-in dialog holding the web view.
		final SyncActivity sa = Robolectric.buildActivity(SyncActivity.class).setup().get();
		Host.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		WebView wv = d.findViewById(R.id.wv);
		Host.submit(wv, "user=demo&password=nope");
		// A wrong password leaves the dialog up with the error alert; the right one closes it and
		// stores CK-DEMO-1.
		Host.await(() -> "The user name or password is not right.".equals(Host.alert()));
		Host.submit(wv, "user=demo&password=demo123");
		Host.await(() -> !d.isShowing());
		assertEquals("CK-DEMO-1", props.getCustomerKey());

		// Sign-in starts a second SyncActivity that finishes with only initial_syncing_done and
		// writes a non-empty ch102.db.
		SyncActivity sync = Host.next(sa, SyncActivity.class);
		Host.await(sync::isFinishing);
		assertEquals("initial_syncing_done", extras(sync));
		assertTrue(new File(app.getFilesDir(), "ch102.db").length() > 0);

		// With show_init a new dialog appears; cancelling it finishes with exit_app.
		SyncActivity again = Robolectric.buildActivity(SyncActivity.class, new Intent().putExtra("show_init", 1)).setup().get();
		Host.await(() -> ShadowDialog.getLatestDialog() != d);
		ShadowDialog.getLatestDialog().cancel();
		Host.await(again::isFinishing);
		assertEquals("exit_app", extras(again));
	}

	@Test
	public void syncDownloadsChannelsAndStaysOnRedirect() throws Exception {
		// A leftover js directory is made so the test can check that sync removes it.
		new File(app.getFilesDir(), "js").mkdirs();
		// CK-BUSY-2 syncs fully (progress 100, donesyncing true, syncing cleared) and then loads
		// the inuse page with ob=true instead of finishing; back finishes with
		// initial_syncing_done.
		SyncActivity sa = syncWith("CK-BUSY-2");
		View back = sa.findViewById(R.id.back_button_iv);
		Host.await(() -> back.getVisibility() == View.VISIBLE);
		assertEquals("true", PropsLoader.getProperties(app).getProperty(PropsLoader.Property.donesyncing, null));
		assertNull(PropsLoader.getProperties(app).getProperty(PropsLoader.Property.syncing, null));
		assertEquals(100, ((ProgressBar) sa.findViewById(R.id.sync_prog_bar)).getProgress());
		assertEquals("Downloading Drug Guide…", text(sa));
		assertFalse(new File(app.getFilesDir(), "js").exists());
		assertTrue(shadowOf((WebView) sa.findViewById(R.id.wv)).getLastLoadedUrl().endsWith("inuse?ck=CK-BUSY-2&ob=true"));
		assertFalse(sa.isFinishing());
		back.performClick();
		assertEquals("initial_syncing_done", extras(sa));
		// A key sent from the in-use page replaces the stored one.
		dataOut(sa).sendData("CK-DEMO-1");
		Host.await(() -> "CK-DEMO-1".equals(PropsLoader.getProperties(app).getCustomerKey()));

		// SQLStyleJS writes the channel's toc.js on first construction and leaves an existing file
		// alone, so a second construction keeps "kept".
		SQLStyleJS js = new SQLStyleJS(app, "101", "toc.js");
		File f = new File(js.getFilePath());
		assertEquals("var toc = ['Aspirin', 'Ibuprofen'];", new String(Files.readAllBytes(f.toPath())));
		Files.write(f.toPath(), "kept".getBytes());
		new SQLStyleJS(app, "101", "toc.js");
		assertEquals("kept", new String(Files.readAllBytes(f.toPath())));
		// "ubjs_(figch):ch_1" splits at the colon into "ubjs_(figch)" and "ch_1".
		assertArrayEquals(new String[]{"ubjs_(figch)", "ch_1"}, SQLStyleJS.processJSUrl("ubjs_(figch):ch_1"));
		SQLStyleJS.deleteJSDir(app);
		assertFalse(f.getParentFile().exists());
	}

	@Test
	public void errorPaths() throws Exception {
		// An unknown key shows the server's message as phase text; a MainActivity whose sync
		// finishes with no result finishes too.
		SyncActivity sa = syncWith("nobody");
		Host.await(() -> text(sa).equals("No account has this customer key."));
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		SyncActivity again = Host.next(ma, SyncActivity.class);
		again.finish();
		Host.back(ma, again);
		assertTrue(ma.isFinishing());

		// A directory where ch101.db should go makes file creation fail with
		// error_cant_create_files.
		new File(app.getFilesDir(), "ch101.db").mkdirs();
		SyncActivity sb = syncWith("CK-BUSY-2");
		Host.await(() -> text(sb).equals(app.getString(R.string.error_cant_create_files)));

		// An empty key from DATAOUT deletes the properties file.
		dataOut(sb).sendData("");
		Host.await(() -> !new File(app.getFilesDir(), PropsLoader.FILE_NAME).exists());

		// With no active network a new sync alerts no_connection_msg.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SyncActivity.class).setup();
		Host.await(() -> app.getString(R.string.no_connection_msg).equals(Host.alert()));
	}

	@Test
	public void lowSpaceExitsAfterMessage() throws Exception {
		// Registering 100 total, free and available blocks on external storage makes the space
		// check fail; confirming the alert exits with exit_app.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100, 100, 100);
		SyncActivity sa = Robolectric.buildActivity(SyncActivity.class).setup().get();
		Host.await(() -> app.getString(R.string.sync_out_of_mem_msg).equals(Host.alert()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await(sa::isFinishing);
		assertEquals("exit_app", extras(sa));
	}

	@Test
	public void leavingWhileSyncingNotifies() {
		// While syncing is set, pausing posts notification 12 and resuming removes it.
		props.setProperty(PropsLoader.Property.syncing, "true");
		ActivityController<SyncActivity> c = Robolectric.buildActivity(SyncActivity.class).setup().pause();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertNotNull(shadowOf(nm).getNotification(12));
		c.resume();
		assertNull(shadowOf(nm).getNotification(12));
	}

	@Test
	public void preliminaryKeyPromotedOnce() {
		// A preliminary key is returned once and then marked [LOADED], so the next call falls back
		// to the stored key; a non-null argument wins and is stored.
		props.setPreliminaryCustomerKey(app, "P1");
		assertEquals("P1", SyncActivity.loadCustomerKeyIfNeeded(app, null));
		assertEquals("[LOADED]", props.getPreliminaryCustomerKey());
		props.setCustomerKey(app, "CK2");
		assertEquals("CK2", SyncActivity.loadCustomerKeyIfNeeded(app, null));
		assertEquals("U", SyncActivity.loadCustomerKeyIfNeeded(app, "U"));
		assertEquals("U", props.getCustomerKey());
	}

	@Test
	public void splashCustomOrDefault() throws Exception {
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The progress bar stays hidden by default and shows once the preview status is trial.
		assertEquals(View.GONE, ma.findViewById(R.id.pb).getVisibility());
		props.setPreviewStatus(PropsLoader.PreviewStatus.trial);
		new SplashScreen(ma).setContent(ma);
		assertEquals(View.VISIBLE, ma.findViewById(R.id.pb).getVisibility());
		SyncActivity sync = Host.next(ma, SyncActivity.class);
		Host.await(() -> ShadowDialog.getLatestDialog() != null);

		// A profile fetched from the server and saved turns the splash custom: shown at LN, for
		// 1500 ms, from the splash servlet; ResourceDB is reset so the new SplashScreen does not
		// use an earlier instance.
		Profile p = new Profile(app, "CK-DEMO-1");
		p.getProfileDataFromWeb(app, props.getBaseUrl(app));
		p.saveProfileString(app);
		ResourceDB.resetInstance();
		SplashScreen s = new SplashScreen(ma);
		assertTrue(s.getIsCustom());
		assertEquals(SplashScreen.When.LN, s.getWhen());
		assertEquals(1500, s.getDuration());
		assertEquals(Host.server() + "UBServlet/splash", s.getUrl());
		// addContent hides the action bar under a WebView overlay; after 1500 ms of main-looper
		// time the overlay's parent is gone and the bar shows again.
		s.addContent(ma);
		View overlay = ma.findViewById(R.id.wv);
		assertFalse(ma.getSupportActionBar().isShowing());
		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, ((View) overlay.getParent()).getVisibility());
		assertTrue(ma.getSupportActionBar().isShowing());
	}
}
