/*
 * Sets up a given WebView to show a page from a URL, with a transparent background, JavaScript,
 * DOM storage, file access and autoplaying media. Handlers keyed by callback type go to a
 * RecordViewClient subclass: a new record opens IndexAndRecActivity, navigation opens web links or
 * ImageActivity, and finished loading hides the progress layout. The subclass stops "app:" links
 * whose category cannot be found and shows a toast instead. A static helper maps the country code
 * resource to a language tag.
 */
package com.quanetix.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

public class AppInfoView {
	
	/**
	 * All setup happens in the constructor, and nothing is kept in fields; the views and activity
	 * are held only by the handlers and the client.
	 */
	@SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
	public AppInfoView(final UBActivity activity, final WebView wv, final TextView noDataTV, final RelativeLayout progRL, String url) {
		
		wv.setBackgroundColor(Color.argb(0, 0, 0, 0));
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setAllowFileAccess(true);
		// setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) wv.getSettings().setMediaPlaybackRequiresUserGesture(false); // used for video
		wv.setVerticalScrollBarEnabled(false);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		HashMap<RecordViewClient.CallbackType,Handler> callbacks = new HashMap<RecordViewClient.CallbackType,Handler>();
		callbacks.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Record rec = (Record)msg.obj;
				// A null record is ignored; an IndexRecord is flagged before it is put into the
				// intent.
				if (rec!=null) {
					if (rec instanceof IndexRecord) ((IndexRecord)rec).setIsTransmissionsRec(true);
					Intent intent = new Intent();
					intent.setClass(activity, IndexAndRecActivity.class);
					intent.putExtra(UBActivity.IntentExtraField.record.name(), rec);
					activity.startActivityForResult(intent,0);
				}
				return false;
			}
		}));
		
		callbacks.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String webLink = bundle.getString(RecordView.BundleKey.WEB_LINK.name());
				String internalWebLink = bundle.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
				// When both links are present the external one wins. Link and image info are
				// handled independently, so one message can open both a web page and an image
				// activity.
				if (webLink!=null||internalWebLink!=null) UBUrl.webLaunch(webLink==null?internalWebLink:webLink,activity);
				String[] imageUrlInfo = bundle.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
				if (imageUrlInfo!=null) {
					Intent intent = new Intent();
					intent.setClass(activity, ImageActivity.class);
					intent.putExtra(UBActivity.IntentExtraField.image_link_info.name(), imageUrlInfo);
					activity.startActivity(intent);
				}
				return false;
			}
		}));
		
		// With a null progRL no handler is registered for loading_finished.
		if (progRL!=null) callbacks.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) { progRL.setVisibility(View.GONE); return false; }
		}));
		
		Log.i("jjj", "AppInfoView: " + url);
		wv.setVisibility(View.VISIBLE);
		// The WebView starts visible and the no-data text hidden; only the error callback below
		// swaps them.
		noDataTV.setVisibility(View.GONE);
		wv.loadUrl(url);
		
		wv.setWebViewClient(new RecordViewClient(activity,callbacks) {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlToOpen) {
				// Returning true for an "app:" link with no category keeps the WebView from
				// loading it. All other URLs, and "app:" links that resolve, go to
				// RecordViewClient.
				if (urlToOpen.startsWith("app:")) {
					Record target = new IndexRecord(new RecordUrl(urlToOpen),null);
					if (target.getCategory(activity)==null) { // Category should have existed, but doesn't
						Toast toast = Toast.makeText(activity, "The content channel for this topic could not be found.", Toast.LENGTH_LONG);
						toast.show();
						return true;
					}
				}
				
				return super.shouldOverrideUrlLoading(view, urlToOpen);
			}
			
			// On a load error, show the no-data view instead of the page.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				wv.setVisibility(View.GONE);
				noDataTV.setVisibility(View.VISIBLE);
			}
		});	
	}
	
	
	/**
	 * For example, "uk" gives "en-GB" and "zh" gives "zh-Hans"; every other code, "fr" included,
	 * is returned unchanged.
	 */
	public static String getLanguage(Context context) {
		String cc = context.getString(R.string.country_code);
		if (cc.equals("uk")) return "en-GB";
		if (cc.equals("fr")) return "fr";
		if (cc.equals("zh")) return "zh-Hans";
		return cc;
	}
}
