package com.quanetix.android.record;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView.BundleKey;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.HashMap;

/**
 * The links of a record page: an app: link goes to the new_rec callback as an IndexRecord; catalog
 * buttons (iap:), PMID (pmid:) and Medline search (searchdb:) links go to their UBUrl launcher; mail,
 * phone and Medline links open their screens; web and image links go to the navigation callback,
 * and a finished load to loading_finished.
 */
public class RecordViewClient extends WebViewClient {

	public enum CallbackType { new_rec, navigation, loading_finished }

	protected final UBActivity activity;
	private final HashMap<CallbackType, Handler> callbacks;

	public RecordViewClient(UBActivity activity, HashMap<CallbackType, Handler> callbacks) {
		this.activity = activity;
		this.callbacks = callbacks;
	}

	/**
	 * An intent: URL starts the app it names, or loads its fallback URL when there is none; true
	 * when the URL was one.
	 */
	public static boolean checkIntentUrl(WebView wv, String url) {
		if (!url.startsWith("intent:")) {
			return false;
		}
		try {
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			try {
				wv.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				String fallback = intent.getStringExtra("browser_fallback_url");
				if (fallback != null) {
					wv.loadUrl(fallback);
				}
			}
		} catch (URISyntaxException e) {
			Log.e("ub-links", "bad intent URL " + url + ": " + e);
		}
		return true;
	}

	/**
	 * Sorts a link into b: mailto: (MAILTO), tel: (PHONE) and viewdb://medline (MEDLINE_LINK);
	 * with webLinks also http(s) and web: (WEB_LINK) and svc: (INTERNAL_WEB_LINK); with images
	 * also img:&lt;code&gt;/&lt;name&gt; (IMAGE_LINK_INFO, {code, name}). Returns 1 when it filled b, else 0.
	 */
	public static int hitTest(Activity activity, WebView wv, String url, Bundle b, boolean webLinks, boolean images) {
		BundleKey key = null;
		if (url.startsWith("mailto:")) {
			key = BundleKey.MAILTO;
		} else if (url.startsWith("tel:")) {
			key = BundleKey.PHONE;
		} else if (url.startsWith("viewdb://medline")) {
			key = BundleKey.MEDLINE_LINK;
		} else if (webLinks && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("web:"))) {
			key = BundleKey.WEB_LINK;
		} else if (webLinks && url.startsWith("svc:")) {
			key = BundleKey.INTERNAL_WEB_LINK;
		} else if (images && url.startsWith("img:")) {
			b.putStringArray(BundleKey.IMAGE_LINK_INFO.name(), url.substring("img:".length()).split("/", 2));
			return 1;
		}
		if (key == null) {
			return 0;
		}
		b.putString(key.name(), url);
		return 1;
	}

	protected void callback(CallbackType type, Object obj, Bundle data) {
		Handler h = callbacks.get(type);
		if (h != null) {
			Message msg = h.obtainMessage(0, obj);
			msg.setData(data);
			h.sendMessage(msg);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (checkIntentUrl(view, url)) {
			return true;
		}
		if (url.startsWith("iap:")) {
			UBUrl.iapLaunch(url, activity);
			return true;
		}
		if (url.startsWith("pmid:")) {
			UBUrl.pmidLaunch(url, activity, new MedlineCategory(activity));
			return true;
		}
		if (url.startsWith("searchdb:")) {
			UBUrl.searchDBLaunch(url, activity, new MedlineCategory(activity), null);
			return true;
		}
		if (url.startsWith("app:")) {
			callback(CallbackType.new_rec, new IndexRecord(new RecordUrl(url), null), null);
			return true;
		}
		Bundle b = new Bundle();
		if (hitTest(activity, view, url, b, true, true) == 0) {
			return false;
		}
		if (b.containsKey(BundleKey.MAILTO.name())) {
			UBActivity.emailLaunch(url, activity);
		} else if (b.containsKey(BundleKey.PHONE.name())) {
			UBActivity.phoneLaunch(url, activity);
		} else if (b.containsKey(BundleKey.MEDLINE_LINK.name())) {
			try {
				UBActivity.openMedlineActivity(activity, new MedlineCategory(activity), new Citation(url));
			} catch (ParseException e) {
				Log.e("ub-links", e.toString());
			}
		} else {
			callback(CallbackType.navigation, null, b);
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		callback(CallbackType.loading_finished, null, null);
	}
}
