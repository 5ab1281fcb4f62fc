package com.quanetix.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineActivity;

/**
 * Opening what a notification or a page links to inside the app.
 */
public class NotifActivity extends UBActivity {

	/**
	 * The screen an app URI opens: quanetix://sync (update the content) or
	 * quanetix://medline?pmid=N (a citation); null for any other URL. extras, if any, go into the
	 * intent; a notifId of 0 or more cancels that notification.
	 */
	public static Intent handleCustomUri(String url, Context context, Bundle extras, int notifId) {
		Uri uri = Uri.parse(url);
		if (!context.getString(R.string.app_scheme).equals(uri.getScheme())) {
			return null;
		}
		Intent intent;
		if ("sync".equals(uri.getHost())) {
			intent = new Intent(context, SyncActivity.class);
		} else if ("medline".equals(uri.getHost()) && uri.getQueryParameter("pmid") != null) {
			intent = new Intent(context, MedlineActivity.class)
					.putExtra(MedlineActivity.CITATION, new Citation(uri.getQueryParameter("pmid"), null));
		} else {
			return null;
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (notifId >= 0) {
			((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(notifId);
		}
		return intent;
	}
}
