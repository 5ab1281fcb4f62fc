/*
 * Tests for link handling: UBUrl's parsing and launchers, WebActivity's in-app browser and its web
 * view client. All of them run against Host's stub server with a saved customer key. Started
 * activities are read from the shadow activity instead of being launched, so a null next() shows
 * that nothing started. Launches that finish on another thread are awaited with peek before being
 * taken.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineActivity;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.InAppWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	private Application app;
	private UBActivity a;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		// This is the servlet path on the stub server that every test URL builds on.
		base = Host.server() + "UBServlet/";
		// setCustomerKey saves at once, so the key is stored before the activity starts and is
		// there for %id% substitution.
		PropsLoader.getProperties(app).setCustomerKey(app, "CK-DEMO-1");
		a = Robolectric.buildActivity(UBActivity.class).setup().get();
	}

	private Intent next() {
		// getNextStartedActivity removes the intent it returns and gives null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	private Intent awaitNext() throws Exception {
		// peek leaves the intent in place, so the wait can poll and next() then takes it.
		Host.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return next();
	}

	private WebActivity browser() {
		// The "svc:" prefix opens the in-app WebActivity, with %id% replaced by the customer key
		// as checked below.
		UBUrl.webLaunch("svc:" + base + "account?ck=%id%", a);
		return Robolectric.buildActivity(WebActivity.class, next()).setup().get();
	}

	@Test
	public void urlParamsKeepDecodedPairs() {
		// The later a wins and is decoded to " z", while "b" with no '=' and "d=x=y" are left out,
		// since the map must match exactly.
		assertEquals(Map.of("a", " z", "c", "v"), UBUrl.getUrlParams("x://h?a=1&b&d=x=y&a=%20z&c=v"));
	}

	@Test
	public void webLaunchPicksTheBrowser() {
		WebActivity w = browser();
		assertEquals(base + "account?ck=CK-DEMO-1", w.getIntent().getStringExtra("url"));
		assertEquals("Quanetix", ((Toolbar) w.findViewById(R.id.toolbar)).getTitle());
		// The "web:" prefix hands the bare URL to an external view intent.
		UBUrl.webLaunch("web:https://example.com/", a);
		assertEquals(Uri.parse("https://example.com/"), next().getData());
		// A null link starts nothing.
		UBUrl.webLaunch(null, a);
		assertNull(next());
	}

	@Test
	public void pdfLinksGoToTheViewer() throws Exception {
		// Only the PDF path launches; it is downloaded under files/images and opened through the
		// FileProvider authority with the PDF type.
		assertFalse(UBUrl.launchIfPDF(a, base + "account", false));
		assertTrue(UBUrl.launchIfPDF(a, base + "GUIDE.PDF", false));
		Intent v = awaitNext();
		assertEquals("application/pdf", v.getType());
		assertEquals("com.quanetix.android.provider", v.getData().getAuthority());
		assertTrue(new File(app.getFilesDir(), "images/GUIDE.PDF").length() > 0);
	}

	@Test
	public void medlineLinks() throws Exception {
		MedlineCategory mc = new MedlineCategory(a);
		// Neither the bare pmid link nor the one with only q starts anything, so the first
		// activity taken comes from the id link.
		UBUrl.pmidLaunch("pmid://x", a, mc);
		UBUrl.pmidLaunch("pmid://x?q=1", a, mc);
		UBUrl.pmidLaunch("pmid://x?id=10000002", a, mc);
		Citation c = (Citation) awaitNext().getSerializableExtra(MedlineActivity.CITATION);
		assertEquals("Ibuprofen for pain after surgery", c.getTitle());
		List<Object> got = new ArrayList<>();
		// With a handler the search data is posted to it; without one a search activity starts; a
		// link with no term returns false and starts nothing.
		assertTrue(UBUrl.searchDBLaunch("viewdb://s?term=aspirin", a, mc, new Handler(Looper.getMainLooper(), m -> got.add(m.obj))));
		Host.await(() -> !got.isEmpty());
		assertEquals("aspirin", ((SearchData) got.get(0)).getTerm());
		assertTrue(UBUrl.searchDBLaunch("viewdb://s?term=aspirin", a, mc, null));
		assertNotNull(next().getSerializableExtra(MedlineActivity.SEARCH));
		assertFalse(UBUrl.searchDBLaunch("viewdb://s?x=1", a, mc, null));
		assertNull(next());
	}

	@Test
	public void iapLaunchOnlyFromActiveMain() throws Exception {
		// A saved profile lets MainActivity set up.
		Files.write(new File(app.getFilesDir(), Profile.FILE_NAME).toPath(), "{\"result\":0}".getBytes());
		MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
		UBUrl.iapLaunch("iap://buy?productId=prime_annual", a);
		// The call from the plain UBActivity starts nothing, as the later null next() shows; only
		// the main activity starts the purchase with an iap_buy extra.
		UBUrl.iapLaunch("iap://buy?productId=prime_annual", ma);
		Host.await(() -> shadowOf(ma).peekNextStartedActivity() != null);
		Intent buy = shadowOf(ma).getNextStartedActivity();
		assertNotNull(buy.getParcelableExtra("iap_buy"));
		assertNull(next());
		// Result code 0 is RESULT_CANCELED, and the main activity must stay open after it.
		shadowOf(ma).receiveResult(buy, 0, null);
		assertFalse(ma.isFinishing());
	}

	@Test
	public void inAppWebViewNavigatesAndAnswersThePage() {
		WebActivity w = browser();
		WebView wv = w.findViewById(R.id.wv);
		// The customer key is also sent as a request header on the first load.
		assertEquals("CK-DEMO-1", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-UB-CK"));
		// A finished page hides the progress wheel.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, base + "account");
		assertEquals(View.GONE, w.findViewById(R.id.progress_wheel_rl).getVisibility());
		InAppWebView page = (InAppWebView) shadowOf(wv).getJavascriptInterface("appInterface");
		// Two history entries let the page's back action go back exactly once.
		shadowOf(wv).pushEntryToHistory("p1");
		shadowOf(wv).pushEntryToHistory("p2");
		page.browserAction("back");
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		page.logStatsEvent("{\"e\":1}");
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("json={\"e\":1}"));
		// While the web view can go back, the first click is used for that and does not finish the
		// activity; the second click finishes it.
		w.findViewById(R.id.back_fl).performClick();
		assertFalse(w.isFinishing());
		w.findViewById(R.id.back_fl).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(w.isFinishing());

		WebActivity w2 = browser();
		w2.findViewById(R.id.done_b).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(w2.isFinishing());
		WebActivity w3 = browser();
		((InAppWebView) shadowOf((WebView) w3.findViewById(R.id.wv)).getJavascriptInterface("appInterface")).signOut();
		assertFalse(new File(app.getFilesDir(), PropsLoader.FILE_NAME).exists());
		assertEquals(MainActivity.class.getName(), shadowOf(w3).getNextStartedActivity().getComponent().getClassName());
	}

	private static WebResourceRequest req(String url) {
		// Every call on the proxy returns the parsed Uri, so only getUrl gives a meaningful
		// answer.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
	}

	@Test
	public void inAppWebViewLinks() throws Exception {
		// The profile is fetched and saved, and ResourceDB is reset so it rereads, before the
		// viewdb and sync links are followed.
		Profile p = new Profile(app, "CK-DEMO-1");
		p.getProfileDataFromWeb(app, Host.server());
		p.saveProfileString(app);
		ResourceDB.resetInstance();
		WebActivity w = browser();
		WebView wv = w.findViewById(R.id.wv);
		WebViewClient c = shadowOf(wv).getWebViewClient();
		// Each link pairs with the entry at the same index in opens, matched against either the
		// intent action or the target class name.
		String[] links = {"intent:#Intent;action=android.intent.action.VIEW;end", "mailto:s@example.com", "tel:+15550100",
				"viewdb://medline?pmid=10000001", "quanetix://sync"};
		String[] opens = {Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_DIAL, MedlineActivity.class.getName(), SyncActivity.class.getName()};
		for (int i = 0; i < links.length; i++) {
			assertTrue(links[i], c.shouldOverrideUrlLoading(wv, req(links[i])));
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(w).getNextStartedActivity();
			assertTrue(links[i], opens[i].equals(started.getAction()) || started.getComponent().getClassName().equals(opens[i]));
		}
		assertFalse(w.isFinishing());
		// A PDF link is taken over by the app instead of loading in the page.
		assertTrue(c.shouldOverrideUrlLoading(wv, req(base + "guide.pdf")));
		List<Object> got = new ArrayList<>();
		((InAppWebView) shadowOf(wv).getJavascriptInterface("appInterface")).setLinkHandler(new Handler(Looper.getMainLooper(), m -> got.add(m.obj)));
		// A plain https link is not overridden, so it returns false, and the URL is posted to the
		// link handler.
		assertFalse(c.shouldOverrideUrlLoading(wv, req("https://example.com/x")));
		Host.await(() -> got.contains("https://example.com/x"));
		// exitwebview=true both opens sync and finishes the browser.
		assertTrue(c.shouldOverrideUrlLoading(wv, req("quanetix://sync?exitwebview=true")));
		assertTrue(w.isFinishing());
	}
}
