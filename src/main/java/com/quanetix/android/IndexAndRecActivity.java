package com.quanetix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.RecordWebChromeClient;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The record screen: a record (the "record" extra) from its channel's database. Its links open
 * other records here, web pages in the in-app browser and images in the image screen; its page's
 * notes are kept with it, its section is the title, a glimpse shows in a dialog, a full-text search
 * shows the search field, and its Medline searches open the Medline screen.
 */
public class IndexAndRecActivity extends RecordActivity {

	final ArrayList<Note> notes = new ArrayList<>();
	private WebView wv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		setContentView(wv);
		HashMap<RecordViewClient.CallbackType, Handler> callbacks = new HashMap<>();
		callbacks.put(RecordViewClient.CallbackType.new_rec, new Handler(Looper.getMainLooper(), msg -> {
			show((Record) msg.obj);
			return true;
		}));
		callbacks.put(RecordViewClient.CallbackType.navigation, new Handler(Looper.getMainLooper(), msg -> {
			Bundle b = msg.getData();
			String link = b.getString(RecordView.BundleKey.WEB_LINK.name(), b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name()));
			UBUrl.webLaunch(link, this);
			String[] image = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
			if (image != null) {
				startActivity(new Intent(this, ImageActivity.class).putExtra(IntentExtraField.image_link_info.name(), image));
			}
			return true;
		}));
		RecordViewClient rvc = new RecordViewClient(this, callbacks);
		wv.setWebViewClient(rvc);
		wv.setWebChromeClient(new RecordWebChromeClient(this, rvc,
				new Handler(Looper.getMainLooper(), msg -> {
					setTitle((String) msg.obj);
					return true;
				}),
				new Handler(Looper.getMainLooper(), msg -> notes.add((Note) msg.obj)),
				new Handler(Looper.getMainLooper(), msg -> {
					showMessageDialog(this, (String) msg.obj, null);
					return true;
				}),
				new Handler(Looper.getMainLooper(), msg -> {
					((UBAndroid) getApplication()).addSearchFragment(android.R.id.content, getSupportFragmentManager(), (String) msg.obj);
					return true;
				}),
				new Handler(Looper.getMainLooper(), msg -> {
					try {
						UBActivity.openMedlineActivity(this, new MedlineCategory(this), new SearchData("term=" + Uri.encode((String) msg.obj)));
					} catch (ParseException e) {
						Logr.e("ub-record", e.toString());
					}
					return true;
				})));
		show((Record) getIntent().getSerializableExtra(IntentExtraField.record.name()));
	}

	private void show(Record rec) {
		String html = rec.getHtml(this);
		wv.loadDataWithBaseURL(null, html == null ? getString(R.string.record_missing) : html, "text/html", "utf-8", null);
	}
}
