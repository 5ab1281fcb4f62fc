/*
 * Takes the text after "ubjs:", splits it with SQLStyleJS into a channel code and a script name,
 * and checks that the channel exists in CategoriesDB. It then shows a dialog whose WebView loads a
 * page containing only that script file.
 */
package com.quanetix.android.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.SQLStyleJS;

/**
 * Popups a record's page opens.
 */
public class RecPopupViews {

	/**
	 * "ubjs:&lt;channel code&gt;:&lt;script name&gt;": a dialog whose page the channel's script writes; its
	 * links go through rvc.
	 */
	public static void displayAlgorithmDialog(String message, RecordViewClient rvc, WebView webView) {
		Context context = webView.getContext();
		String[] parts = SQLStyleJS.processJSUrl(message.substring(message.indexOf("ubjs:") + "ubjs:".length()));
		// The message needs exactly two parts, an all-digit code and a known category record;
		// otherwise it is logged and no dialog opens. parseInt runs only after the digit check.
		if (parts.length != 2 || !parts[0].matches("\\d+")
				|| CategoriesDB.getCategoriesDB(context).getSQLiteRec(Integer.parseInt(parts[0])) == null) {
			Log.e("ub-popup", "no such script: " + message);
			return;
		}
		String path = new SQLStyleJS(context, parts[0], parts[1]).getFilePath();
		WebView popup = new WebView(context);
		popup.getSettings().setJavaScriptEnabled(true);
		popup.getSettings().setAllowFileAccess(true);
		popup.setWebViewClient(rvc);
		// The base URL is the script's own file URL, and file access is enabled so the page can
		// load it.
		popup.loadDataWithBaseURL("file://" + path, "<html><body><script src='file://" + path + "'></script></body></html>",
				"text/html", "utf-8", null);
		Dialog d = new Dialog(context);
		d.setContentView(popup);
		d.show();
	}
}
