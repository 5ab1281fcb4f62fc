/*
 * Exercises the home web page in MainActivity and the record pages opened from it. setUp signs in
 * with a demo key, waits for the first SyncActivity to finish and passes it back, so each test
 * starts on the loaded home page. Links go straight to each WebView's client through
 * shouldOverrideUrlLoading, which must claim them, and the started intent is inspected or used to
 * build the next activity. The second test drives the record page's RecordWebChromeClient with
 * alert strings whose prefix (ubcopy, ubjs, ubnote, medlsearch, fts, ubglimpse) picks the action,
 * and checks that each result reaches its handler.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.RecordWebChromeClient;
import com.quanetix.android.view.AppInfoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	private Application app;
	private MainActivity main;
	private WebView home;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		PropsLoader.getProperties(app).setCustomerKey(app, "CK-DEMO-1");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SyncActivity sync = Host.next(main, SyncActivity.class);
		Host.await(sync::isFinishing);
		// The finished sync goes back to main before the home WebView is read.
		Host.back(main, sync);
		home = main.findViewById(R.id.wv);
	}

	/**
	 * Idles the main looper at once and returns whatever was started, or null when nothing was, as
	 * for an unknown app: link; tap instead waits for a start.
	 */
	private Intent open(String link) {
		assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, link));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).getNextStartedActivity();
	}

	private static Intent tap(Activity a, WebView wv, String link) throws Exception {
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
		Host.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The record page's WebView is reached as the first child of the content frame, not by id.
	 */
	private static WebView recordPage(IndexAndRecActivity r) {
		return (WebView) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Wraps the app in a context whose every getString returns cc, so getLanguage sees cc whatever
	 * string id it asks for.
	 */
	private String language(String cc) {
		Resources res = app.getResources();
		return AppInfoView.getLanguage(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(app.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return cc;
					}
				};
			}
		});
	}

	@Test
	public void homeOpensRecordsLinksAndImages() throws Exception {
		// The home URL carries lang=us and the customer key as ck.
		assertEquals(Host.server() + "UBServlet/appinfo?lang=us&ck=CK-DEMO-1", shadowOf(home).getLastLoadedUrl());
		// Finishing the page load hides the progress wheel.
		shadowOf(home).getWebViewClient().onPageFinished(home, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.progress_wheel_rl).getVisibility());

		// app:<channel>/<topic> opens IndexAndRecActivity with an IndexRecord extra for which
		// isTransmissionsRec holds.
		Intent rec = open("app:101/aspirin");
		assertTrue(((IndexRecord) rec.getSerializableExtra("record")).isTransmissionsRec());
		IndexAndRecActivity r = Robolectric.buildActivity(IndexAndRecActivity.class, rec).setup().get();
		WebView page = recordPage(r);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Aspirin</h2>"));
		assertEquals(ImageActivity.class.getName(), tap(r, page, "img:101/heart.png").getComponent().getClassName());
		assertEquals("10000001", ((Citation) tap(r, page, "pmid://citation?id=10000001").getSerializableExtra(MedlineActivity.CITATION)).getPmid());
		assertNotNull(tap(r, page, "searchdb://medline?term=aspirin").getSerializableExtra(MedlineActivity.SEARCH));
		assertNotNull(tap(main, home, "iap://buy?productId=prime_annual").getParcelableExtra("iap_buy"));
		// An unknown channel starts nothing and toasts instead; svc: links open WebActivity.
		assertNull(open("app:999/none"));
		assertEquals("The content channel for this topic could not be found.", ShadowToast.getTextOfLatestToast());
		assertEquals(WebActivity.class.getName(), open("svc:" + Host.server() + "UBServlet/account?ck=%id%").getComponent().getClassName());
		ImageActivity img = Robolectric.buildActivity(ImageActivity.class, open("img:101/heart.png")).setup().get();
		// heart.png in channel 101 decodes to a drawable 8 pixels wide.
		assertEquals(8, ((ImageView) img.findViewById(R.id.image_iv)).getDrawable().getIntrinsicWidth());

		// A load error (code -2) shows the no-data text.
		shadowOf(home).getWebViewClient().onReceivedError(home, -2, "offline", "");
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_tv).getVisibility());
		// getLanguage maps uk to en-GB and zh to zh-Hans, and passes fr and de through unchanged.
		assertEquals(List.of("en-GB", "fr", "zh-Hans", "de"), List.of(language("uk"), language("fr"), language("zh"), language("de")));
	}

	@Test
	public void recordPageAlertsReachTheirHandlers() throws Exception {
		IndexAndRecActivity r = Robolectric.buildActivity(IndexAndRecActivity.class, open("app:101/aspirin")).setup().get();
		WebView wv = recordPage(r);
		RecordWebChromeClient own = (RecordWebChromeClient) shadowOf(wv).getWebChromeClient();
		int[] confirmed = {0};
		// Counts each completion of the result, so a test can check that a handled alert released
		// the page.
		JsResult res = new JsResult(x -> confirmed[0]++);
		// ubcopy with JSON copies its text field to the clipboard; malformed JSON still completes
		// the result exactly once.
		own.onJsAlert(wv, "u", "ubcopy:{\"text\":\"Take 75 mg\"}", res);
		assertEquals("Take 75 mg", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
		int before = confirmed[0];
		own.onJsAlert(wv, "u", "ubcopy:not json", res);
		assertEquals(before + 1, confirmed[0]);

		own.onJsAlert(wv, "u", "ubjs:101:algo.js", res);
		WebView popup = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(popup).getLastLoadDataWithBaseURL().data.contains("/js/101-algo.js'></script>"));
		assertTrue(new java.io.File(app.getFilesDir(), "js/101-algo.js").exists());
		// An empty ubnote shows no dialog; a non-empty one opens the note editor, and saving
		// stores the typed text with the selected text as start location plus its length.
		own.onJsAlert(wv, "u", "ubnote:{\"text\":\"\",\"length\":0}", res);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		own.onJsAlert(wv, "u", "ubnote:{\"text\":\"Take 75 mg\",\"length\":10}", res);
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) notes.findViewById(R.id.note_et)).setText("check dose");
		notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Note note = r.notes.get(0);
		assertEquals(List.of("check dose", "Take 75 mg", 10), List.of(note.getText(), note.getStartLocation(), note.getLength()));
		// medlsearch:<term> starts MedlineActivity with a SearchData for that term.
		own.onJsAlert(wv, "u", "medlsearch:aspirin", res);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("aspirin", ((com.quanetix.android.medline.SearchData) shadowOf(r).getNextStartedActivity()
				.getSerializableExtra(MedlineActivity.SEARCH)).getTerm());

		// fts: fills the search box, a sectionindex object sets the title, and ubglimpse alerts
		// with the start of its text and logs glimpse_view.
		own.onJsAlert(wv, "u", "fts:aspirin dose", res);
		own.onJsAlert(wv, "u", "{\"sectionindex\":\"Dosing\"}", res);
		// The text is longer than 50 characters, so the alert must equal only its first 50.
		String long60 = "Low-dose aspirin lowered the rate of first heart attacks in";
		own.onJsAlert(wv, "u", "ubglimpse:{\"text\":\"" + long60 + "\",\"length\":80}", res);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("aspirin dose", "Dosing", long60.substring(0, 50)), List.of(((EditText) r.findViewById(R.id.search_et))
				.getText().toString(), r.getTitle().toString(), Host.alert()));
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("glimpse_view"));

		// A client built with null collaborators still completes medlsearch results, and a note
		// saved through it leaves r.notes at one entry.
		RecordWebChromeClient bare = new RecordWebChromeClient(r, null, null, null, null, null, null);
		before = confirmed[0];
		bare.onJsAlert(wv, "u", "medlsearch:aspirin", res);
		assertTrue(confirmed[0] > before);
		bare.onJsAlert(wv, "u", "ubnote:{\"text\":\"Take 75 mg\",\"length\":10}", res);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, r.notes.size());
	}
}
