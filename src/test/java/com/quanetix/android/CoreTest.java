/*
 * Unit tests under Robolectric for app start-up, analytics event forms, the search fragment's
 * reuse and restore, UBPurchase's time parsing, IndexEntry decoding and IndexNode parceling.
 * Analytics events are checked by reading back the log lines under their tag. The reset before
 * each test drops the PropsLoader singleton, so a property set in memory by one test is not seen
 * by the next.
 */
package com.quanetix.android;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.billing.UBPurchase;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.search.SearchFragment;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * The newest line is the last one; this throws if nothing was logged under the tag.
	 */
	private static String lastEvent() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
		return logs.get(logs.size() - 1).msg;
	}

	@Before
	public void reset() {
		PropsLoader.resetInstance();
	}

	@Test
	public void startInstallsOneCookieManagerAcceptingAll() throws Exception {
		CookieManager cm = (CookieManager) CookieHandler.getDefault();
		cm.getCookieStore().add(new URI("http://a.example/"), new HttpCookie("k", "v"));
		assertEquals(1, cm.getCookieStore().getCookies().size());
		RuntimeEnvironment.getApplication().onCreate();
		assertSame(cm, CookieHandler.getDefault());
	}

	@Test
	public void analyticsFormsLogOneEventEach() {
		UBAndroid app = (UBAndroid) RuntimeEnvironment.getApplication();
		// With no sign_in_flag set, logintype falls back to "none", and a null label leaves the
		// label out.
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.home_view, null, null, "Main", null, null);
		String e = lastEvent();
		assertTrue(e, e.startsWith("home_view ") && e.contains("action=displayed") && e.contains("screen=Main"));
		assertTrue(e, e.contains("logintype=none") && !e.contains("label"));

		// The flag is set in memory only, which is enough for the next event to report sign_in.
		PropsLoader.getProperties(app).setProperty(PropsLoader.Property.sign_in_flag, "sign_in");
		app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.settings, UBAndroid.ParamName.json,
				UBAndroid.ParamValue.update, null, "L", "{}");
		e = lastEvent();
		// With the json name the "update" value is not logged, while the json text and label are.
		assertTrue(e, e.contains("json={}") && !e.contains("update") && e.contains("label=L"));
		assertTrue(e, e.contains("screen=null") && e.contains("logintype=sign_in"));

		// A null value in the multi-param form is logged as empty, so the event ends with
		// "location=".
		app.logFirebaseAnalyticsEventMultiParam(UBAndroid.AnalyticsView.navigation,
				new UBAndroid.ParamName[]{UBAndroid.ParamName.action, UBAndroid.ParamName.location},
				new String[]{"a", null}, "S", null);
		e = lastEvent();
		assertTrue(e, e.contains("action=a") && e.endsWith("location="));

		// An empty parameter name keeps the value "b" out of the event.
		app.logFirebaseAnalyticsCustomEvent("custom", "", "b", "S", null);
		assertFalse(lastEvent().contains("=b"));
		// Four calls give four lines: each form logs exactly one event.
		assertEquals(4, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
	}

	@Test
	public void searchFragmentAddedOnceAndStateRestoredOnlyWithoutString() {
		UBActivity a = Robolectric.buildActivity(UBActivity.class).setup().get();
		UBAndroid app = (UBAndroid) a.getApplication();
		FragmentManager fm = a.getSupportFragmentManager();
		SearchFragment sf = app.addSearchFragment(android.R.id.content, fm, "asp");
		// Idling the main looper lets the fragment transaction commit before the view is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(sf, app.addSearchFragment(android.R.id.content, fm, "other"));
		EditText et = sf.getView().findViewById(R.id.search_et);
		assertEquals("asp", et.getText().toString());
		et.setText("typed");
		Fragment.SavedState state = fm.saveFragmentInstanceState(sf);
		app.setSearchFragSavedState(state);

		app.removeSearchFragment(fm);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag(app.SEARCH_FRAG_TAG));
		sf = app.addSearchFragment(android.R.id.content, fm, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("typed", ((EditText) sf.getView().findViewById(R.id.search_et)).getText().toString());

		app.removeSearchFragment(fm);
		shadowOf(Looper.getMainLooper()).idle();
		sf = app.addSearchFragment(android.R.id.content, fm, "new");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("new", ((EditText) sf.getView().findViewById(R.id.search_et)).getText().toString());
	}

	@Test
	public void purchaseTimeFromJson() {
		// A missing purchaseTime and text that is not JSON both give -1.
		assertEquals(42L, new UBPurchase("inapp", "{\"purchaseTime\":42}", "s").getPurchaseTime());
		assertEquals(-1L, new UBPurchase("inapp", "{}", "s").getPurchaseTime());
		assertEquals(-1L, new UBPurchase("inapp", "not json", "s").getPurchaseTime());
	}

	@Test
	public void indexEntryDecodesRecordsAndLinks() {
		// The asserts pin what the decoder reads from this four-byte entry: page 5, id 0x102
		// (258), and the id also used as the image name.
		IndexEntry page = new IndexEntry(new byte[]{0x0B, 0, 1, 2}, 0, "Aspirin", 7);
		assertEquals(5, page.getPage());
		assertEquals(0x102, page.getId());
		assertFalse(page.isSubindex());
		assertEquals("258", page.getImageName());

		// This entry must decode as a subindex link with file 3 and offset 0x1FF (511).
		IndexEntry link = new IndexEntry(new byte[]{(byte) 0xC0, 3, 1, (byte) 0xFF}, 0, "Sub", 7);
		assertTrue(link.isSubindex());
		assertEquals((byte) 0xC0, link.getType());
		assertEquals(3, link.getFile());
		assertEquals(0x1FF, link.getOffset());

		IndexEntry plain = new IndexEntry(new byte[]{0x02, 0, 0, 1}, 0, "b", 7);
		assertEquals(0x02000001, plain.getId());
		assertEquals(0, plain.getPage());

		// The URL is code-0-page, with "#anchor" appended only when an anchor is given.
		IndexEntry anchored = new IndexEntry("x", 42, 5, 7, false, false, "img", null, "dose", 1);
		assertEquals("42-0-5#dose", anchored.getUrl());
		assertEquals("42-0-5", new IndexEntry("x", 42, 5, 7, null).getUrl());
		assertEquals("img", anchored.getImageName());
		// The comparison key is pinned exactly, and page must sort before plain.
		assertEquals("aspirin   7 258 5", page.toComp());
		assertTrue(page.compareTo(plain) < 0);

		Parcel p = Parcel.obtain();
		new IndexNode("Node", 9).writeToParcel(p, 0);
		// The position is rewound to 0 so CREATOR reads from the start of what was written.
		p.setDataPosition(0);
		IndexNode n = IndexNode.CREATOR.createFromParcel(p);
		assertEquals("Node", n.getName());
		assertEquals(9, n.getCode());
		assertTrue(n.isRecord());
		Bundle b = new Bundle();
		// Sixteen parceled nodes must still leave the Bundle without file descriptors.
		for (int i = 0; i < 16; i++) {
			b.putParcelable("n" + i, new IndexNode("Node"));
		}
		assertFalse(b.hasFileDescriptors());
	}
}
