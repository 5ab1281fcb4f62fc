/*
 * Exercises the Medline screens under Robolectric: opening a citation or a search in
 * MedlineActivity, the formats SocialFormatListView offers for sharing and the file it attaches,
 * and the MedlSignIn slides and web sign-in hosted by MedlSignInExample. setUp stores a customer
 * key through PropsLoader and builds a bare UBActivity that serves as the launcher for the other
 * screens. Screens started by intent are picked up through Host.next on the launching activity.
 * Results that appear later are checked through conditions passed to Host.await rather than
 * asserted at once.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineActivity;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.medline.SocialFormatListView;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MedlineTest {

	private Application app;
	/**
	 * Launcher activity for every screen opened in these tests.
	 */
	private UBActivity a;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		// The key is stored before the activity is built, so anything the activity reads at
		// creation already sees it.
		PropsLoader.getProperties(app).setCustomerKey(app, "CK-DEMO-1");
		a = Robolectric.buildActivity(UBActivity.class).setup().get();
	}

	/**
	 * Reads a TextView's current text by id; a view of another type raises ClassCastException, and
	 * a missing id raises NullPointerException at getText.
	 */
	private static String text(android.app.Activity m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	@Test
	public void medlineScreenShowsCitationsAndSearches() throws Exception {
		// A Citation built from a PMID alone, with a null second argument, is enough for the
		// screen to show that article's title and abstract.
		UBActivity.openMedlineActivity(a, new MedlineCategory(a), new Citation("10000001", null));
		MedlineActivity m = Host.next(a, MedlineActivity.class);
		Host.await(() -> text(m, R.id.medl_title).equals("Aspirin and the prevention of heart attacks")
				&& text(m, R.id.medl_text).contains("Low-dose aspirin lowered"));

		// The same entry point given a SearchData shows a list of results instead; the test
		// expects three rows with the ibuprofen article last, and clicking that row loads its text
		// into the same screen.
		UBActivity.openMedlineActivity(a, new MedlineCategory(a), new SearchData("term=surgery"));
		MedlineActivity s = Host.next(a, MedlineActivity.class);
		LinearLayout list = s.findViewById(R.id.medl_list);
		Host.await(() -> list.getChildCount() == 3);
		assertEquals("Ibuprofen for pain after surgery", ((TextView) list.getChildAt(2)).getText().toString());
		list.getChildAt(2).performClick();
		Host.await(() -> text(s, R.id.medl_text).contains("Ibuprofen relieved pain"));

		assertThrows(ParseException.class, () -> new SearchData("q=x"));
		assertThrows(ParseException.class, () -> new Citation("viewdb://medline"));
	}

	/**
	 * Collects each adapter item's toString in adapter order, so the offered formats can be
	 * compared as one list.
	 */
	private static List<String> labels(SocialFormatListView lv) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(lv.getAdapter().getItem(i).toString());
		return l;
	}

	@Test
	public void shareDownloadsTheFormatAndAttachesIt() throws Exception {
		MedlineCategory mc = new MedlineCategory(a);
		// Arguments run (activity, PMID, flag, label, flag, flag, intent, category); with the
		// flags false, true, false the list holds exactly these five formats in this order.
		assertEquals(List.of("ASN.1", "ABSTRACT (text)", "XML", "HTML", "Prime PubMed (for EndNote, etc)"),
				labels(new SocialFormatListView(a, "1", false, "x", true, false, new Intent(), mc)));
		// Flipping all three flags and passing an ACTION_SEND intent puts a full-text PDF entry
		// first and drops HTML, so positions differ from the first list.
		SocialFormatListView lv = new SocialFormatListView(a, "10000001", true, "Mail", false, true,
				new Intent(Intent.ACTION_SEND), mc);
		assertEquals("Fulltext (PDF)", labels(lv).get(0));
		assertFalse(labels(lv).contains("HTML"));
		a.setContentView(lv);
		// Clicking position 3 must download the citation, share it through a content URI and log
		// the format; the shared intent is awaited because it arrives later.
		lv.performItemClick(null, 3, 0);
		Host.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent share = shadowOf(a).getNextStartedActivity();
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.quanetix.android.provider", uri.getAuthority());
		// For PMID 10000001 the file is expected at tmp/Prime PubMed PMID 10000001.xml under the
		// files directory, and it must contain that PMID element.
		File f = new File(app.getFilesDir(), "tmp/Prime PubMed PMID 10000001.xml");
		assertTrue(new String(Files.readAllBytes(f.toPath())).contains("<PMID>10000001</PMID>"));
		String body = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body doubles as the failure message; it must hold the abstract text but no font-size
		// styling.
		assertTrue(body, body.contains("Low-dose aspirin") && !body.contains("font-size"));
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("format:XML"));
	}

	@Test
	public void medlSignInSlidesThenSignsIn() throws Exception {
		// signedIn on the example activity counts the messages its handler receives, which is how
		// the test sees a finished sign-in.
		MedlSignInExample ex = Robolectric.buildActivity(MedlSignInExample.class).setup().get();
		ViewPager vp = ex.findViewById(R.id.vp);
		View ci = ex.findViewById(R.id.circle_indicator), back = ex.getSupportActionBar().getCustomView().findViewById(R.id.back_button_iv);
		ViewFlipper vf = ex.findViewById(R.id.vf);
		// The indicator gives the page as a 1-based "n / total" content description, so page index
		// 2 reads "3 / 4".
		assertEquals("1 / 4", ci.getContentDescription());
		vp.setCurrentItem(2);
		assertEquals("3 / 4", ci.getContentDescription());
		// Get started flips the ViewFlipper to its second child, shows the action-bar back button
		// and loads the medlsignin servlet in the web view.
		ex.findViewById(R.id.get_started_tv).performClick();
		WebView wv = ex.findViewById(R.id.wv);
		assertEquals(1, vf.getDisplayedChild());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertTrue(shadowOf(wv).getLastLoadedUrl().endsWith("/UBServlet/medlsignin"));

		// A bad password returns the flipper to the slides (child 0) with an alert; a DATAOUT
		// message with status 1 then yields the invalid-key message.
		Host.submit(wv, "user=demo&password=bad");
		Host.await(() -> !Host.alert().isEmpty());
		assertEquals(0, vf.getDisplayedChild());
		((SignInWebView.DataOut) shadowOf(wv).getJavascriptInterface("DATAOUT")).sendData("{\"status\":1}");
		Host.await(() -> Host.alert().equals(app.getString(R.string.medl_invalid_key_message)));
		// The stored key is removed before the good sign-in, so the later assertion proves the key
		// came from that sign-in and not from setUp.
		PropsLoader.getProperties(app).remove(PropsLoader.Property.customer_key);
		Host.submit(wv, "user=demo&password=demo123");
		Host.await(() -> ex.signedIn == 1);
		assertEquals("CK-DEMO-1", PropsLoader.getProperties(app).getCustomerKey());

		// With no active network, Get started hides the web view and alerts with the no-connection
		// message; back then returns to the slides and hides the back button.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ex.findViewById(R.id.get_started_tv).performClick();
		assertEquals(View.GONE, wv.getVisibility());
		Host.await(() -> Host.alert().equals(app.getString(R.string.no_connection_prime_msg)));
		back.performClick();
		assertEquals(0, vf.getDisplayedChild());
		assertEquals(View.GONE, back.getVisibility());
	}
}
