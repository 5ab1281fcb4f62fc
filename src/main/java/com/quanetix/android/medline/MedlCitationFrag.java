/*
 * Builds the Medline content view from a Citation or a SearchData passed in the arguments bundle.
 * With no citation, it fetches search results on a worker thread and posts them to the main
 * looper, where showResults adds one tappable row per result. With a citation, it shows the title
 * (fetching it when absent) and loads the abstract off the main thread. Every server call goes
 * through callUrl, which appends the customer key.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Medline screen's content: a citation (title and abstract from the server) or the results
 * of a search, each of which opens its citation.
 */
public class MedlCitationFrag extends Fragment {

	public enum UIMode { citation_view, search_view }

	private static final String CITATION = "citation";
	private static final String SEARCH = "search";

	/**
	 * Either argument may be null, and onCreateView reads a null citation as search mode, so a
	 * search-only instance passes null for citation.
	 */
	public static MedlCitationFrag newInstance(Citation citation, SearchData sd) {
		MedlCitationFrag f = new MedlCitationFrag();
		Bundle args = new Bundle();
		args.putSerializable(CITATION, citation);
		args.putSerializable(SEARCH, sd);
		f.setArguments(args);
		return f;
	}

	/**
	 * A Medline call on the server for the signed-in customer key.
	 */
	static String callUrl(Activity activity, MedlineCategory mc, String call) {
		// The call must already carry a query because the key is appended with "&". For example,
		// "citation?pmid=123" becomes the base URL, then "citation?pmid=123&ck=", then the encoded
		// key.
		return mc.getBaseUrl() + call + "&ck=" + Uri.encode(PropsLoader.getProperties(activity).getCustomerKey());
	}

	/**
	 * Hands the citation's title (null when the server has none) to handler in msg.obj.
	 */
	public static void getCitationTitleFromJSONGivenPMID(final Activity activity, final MedlineCategory mc,
			final String pmid, final Handler handler) {
		// The read runs on its own thread, and the handler's looper decides which thread receives
		// the result.
		new Thread(() -> {
			JSONObject json = PalmHelper.readJSON(activity, callUrl(activity, mc, "citation?pmid=" + Uri.encode(pmid)));
			// optString with a null fallback turns a missing "title" key into null, the same as a
			// failed read.
			handler.obtainMessage(0, json == null ? null : json.optString("title", null)).sendToTarget();
		}).start();
	}

	/**
	 * A viewdb://medline link: puts it under MEDLINE_LINK in b and tells handler.
	 */
	public static void handleViewdbMedlineLink(Activity activity, String url, MedlineCategory mc, Bundle b, Handler handler) {
		// The URL is stored under the enum's name, the same key RecordViewClient.hitTest uses for
		// these links.
		b.putString(RecordView.BundleKey.MEDLINE_LINK.name(), url);
		handler.sendEmptyMessage(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.medl_citation, container, false);
		final Activity activity = requireActivity();
		final MedlineCategory mc = new MedlineCategory(activity);
		final TextView title = v.findViewById(R.id.medl_title);
		final TextView text = v.findViewById(R.id.medl_text);
		// Views may only be changed on the main thread, so the worker threads post their results
		// through this handler.
		final Handler main = new Handler(Looper.getMainLooper());
		final Citation citation = (Citation) requireArguments().getSerializable(CITATION);
		final SearchData sd = (SearchData) requireArguments().getSerializable(SEARCH);
		// A null citation selects search mode.
		if (citation == null) {
			title.setText(getString(R.string.medl_results, sd.getTerm()));
			new Thread(() -> {
				JSONObject json = PalmHelper.readJSON(activity, callUrl(activity, mc, "search?term=" + Uri.encode(sd.getTerm())));
				// A failed read (null json) becomes an empty array, so the page shows the
				// no-results text.
				JSONArray results = json == null ? new JSONArray() : json.optJSONArray("results");
				main.post(() -> showResults(v.findViewById(R.id.medl_list), results, text));
			}).start();
		} else {
			title.setText(citation.getTitle());
			// setText(null) leaves the field empty until the fetched title arrives. The callback's
			// handler runs on the main looper, so it can set the view directly.
			if (citation.getTitle() == null) {
				getCitationTitleFromJSONGivenPMID(activity, mc, citation.getPmid(), new Handler(Looper.getMainLooper(), msg -> {
					title.setText((String) msg.obj);
					return true;
				}));
			}
			// The abstract is requested in text mode and Abstract format, and whatever readUrl
			// returns is shown as is.
			new Thread(() -> {
				String abs = PalmHelper.readUrl(activity, callUrl(activity, mc,
						"ecittext?pmid=" + Uri.encode(citation.getPmid()) + "&mode=text&format=Abstract"));
				main.post(() -> text.setText(abs));
			}).start();
		}
		return v;
	}

	private void showResults(LinearLayout list, JSONArray results, TextView text) {
		// Clears the status text when there are results, and otherwise shows the no-results
		// string.
		text.setText(results.length() == 0 ? getString(R.string.medl_no_results) : "");
		for (int i = 0; i < results.length(); i++) {
			final JSONObject r = results.optJSONObject(i);
			TextView row = new TextView(list.getContext());
			row.setText(r.optString("title"));
			row.setPadding(0, 24, 0, 24);
			// Each row replaces this fragment in its own container (getId()) with a citation-mode
			// instance built from the result's pmid and title. The swap goes on the back stack, so
			// Back returns to the results.
			row.setOnClickListener(view -> requireFragmentManager().beginTransaction()
					.replace(getId(), newInstance(new Citation(r.optString("pmid"), r.optString("title")), null))
					.addToBackStack(null).commit());
			list.addView(row);
		}
	}
}
