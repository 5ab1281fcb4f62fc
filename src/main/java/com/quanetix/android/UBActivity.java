package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlCitationFrag;
import com.quanetix.android.medline.MedlineActivity;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONObject;

import java.io.File;

/**
 * Base of the app's screens, with the helpers they share.
 */
public class UBActivity extends AppCompatActivity {

	private static final String NOTIF_CHANNEL = "ub_updates";

	/**
	 * Names of the extras passed between the app's screens.
	 */
	public enum IntentExtraField {
		app_bar_title,
		can_restore,
		exit_app,
		iap_buy,
		image_link_info,
		initial_syncing_done,
		record,
		reset_app,
		show_init,
		sync_notification,
		url,
		use_app_bar,
		use_back_arrow,
		use_done_button
	}

	/**
	 * The app's files dir, ending in "/".
	 */
	public static String getDataDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/**
	 * Deletes the file or folder with all it holds; a missing one is fine.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}

	/**
	 * True on a tablet-sized screen (smallest width 600dp or more).
	 */
	public boolean getTabMode() {
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static String getMainServletName() {
		return "UBServlet";
	}

	/**
	 * The URL of a server call for the signed-in customer key: call is the call's name and may
	 * carry more parameters ("name?a=1").
	 */
	public static String getServletCallUrl(Context context, String call) {
		PropsLoader props = PropsLoader.getProperties(context);
		return props.getBaseUrl(context) + getMainServletName() + "/" + call
				+ (call.contains("?") ? "&" : "?") + "ck=" + Uri.encode(props.getCustomerKey());
	}

	/**
	 * The active network's type, or -1 when offline.
	 */
	@SuppressWarnings("deprecation")
	public static int getConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected() ? ni.getType() : -1;
	}

	/**
	 * A notification whose tap opens the app, with extraField (if any) set in the intent.
	 */
	public static void sendNotif(Context context, int id, int icon, String title, String text,
			String extraField, boolean autoCancel) {
		Intent intent = new Intent(context, MainActivity.class);
		if (extraField != null) {
			intent.putExtra(extraField, extraField);
		}
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(id, buildNotif(context, icon, title, text, pi, autoCancel));
	}

	public static Notification buildNotif(Context context, int icon, String title, String text,
			PendingIntent pi, boolean autoCancel) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(NOTIF_CHANNEL,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return new NotificationCompat.Builder(context, NOTIF_CHANNEL).setSmallIcon(icon)
				.setContentTitle(title).setContentText(text).setContentIntent(pi)
				.setAutoCancel(autoCancel).build();
	}

	public static void openSyncActivity(Activity activity) {
		openSyncActivity(activity, false, false, null);
	}

	/**
	 * Opens SyncActivity for result; showInit forces the sign-in dialog, canRestore offers a
	 * restore of purchases, iaa is a product to buy.
	 */
	public static void openSyncActivity(Activity activity, boolean showInit, boolean canRestore, InAppAction iaa) {
		Intent intent = new Intent(activity, SyncActivity.class);
		if (showInit) {
			intent.putExtra(IntentExtraField.show_init.name(), true);
		}
		if (canRestore) {
			intent.putExtra(IntentExtraField.can_restore.name(), true);
		}
		if (iaa != null) {
			intent.putExtra(IntentExtraField.iap_buy.name(), iaa);
		}
		activity.startActivityForResult(intent, 0);
	}

	public static void openMedlineActivity(Activity activity, MedlineCategory mc, Citation citation) {
		openMedlineActivity(activity, mc, citation, false, false, null, MedlCitationFrag.UIMode.citation_view, null);
	}

	public static void openMedlineActivity(Activity activity, MedlineCategory mc, SearchData sd) {
		openMedlineActivity(activity, mc, null, false, false, sd, MedlCitationFrag.UIMode.search_view, null);
	}

	/**
	 * Opens the Medline screen on the citation (citation_view) or on the search's results
	 * (search_view); clearTop closes screens above an open one, forResult starts it for result,
	 * extras (if any) go into its intent.
	 */
	public static void openMedlineActivity(Activity activity, MedlineCategory mc, Citation citation, boolean clearTop,
			boolean forResult, SearchData sd, MedlCitationFrag.UIMode mode, Bundle extras) {
		Intent intent = new Intent(activity, MedlineActivity.class);
		if (mode == MedlCitationFrag.UIMode.citation_view) {
			intent.putExtra(MedlineActivity.CITATION, citation);
		} else {
			intent.putExtra(MedlineActivity.SEARCH, sd);
		}
		if (clearTop) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (forResult) {
			activity.startActivityForResult(intent, 0);
		} else {
			activity.startActivity(intent);
		}
	}

	public static void emailLaunch(String link, Activity activity) {
		launch(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse(link)));
	}

	public static void phoneLaunch(String link, Activity activity) {
		launch(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(link)));
	}

	private static void launch(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("ub-links", "no app for " + intent.getData() + ": " + e);
		}
	}

	/**
	 * Deletes the app's content (with its properties unless keepProperties) and forgets what was
	 * loaded from it; restart starts the app again at MainActivity. done, if any, hears when it is
	 * over.
	 */
	public static void deleteContentAndRestart(Handler done, Activity activity, boolean keepProperties, boolean restart) {
		for (File f : activity.getFilesDir().listFiles()) {
			if (!keepProperties || !f.getName().equals(PropsLoader.FILE_NAME)) {
				deleteDir(f);
			}
		}
		PropsLoader.resetInstance();
		CategoriesDB.resetInstance();
		ResourceDB.resetInstance();
		SyncFavorites.resetInstance();
		if (restart) {
			activity.startActivity(new Intent(activity, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			activity.finish();
		}
		if (done != null) {
			done.sendEmptyMessage(0);
		}
	}

	/**
	 * Shows msg with an OK button; OK sends an empty message to handler, if there is one.
	 */
	public static void showMessageDialog(Context context, String msg, final Handler handler) {
		new AlertDialog.Builder(context).setMessage(msg).setCancelable(false)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}).show();
	}

	public static Dialog getNoConnectionDialog(Context context) {
		return new AlertDialog.Builder(context).setMessage(R.string.no_connection_msg)
				.setPositiveButton(R.string.ok, null).create();
	}

	/**
	 * Loads the resources of the synced profile afresh.
	 */
	public static void recheckResources(Context context) {
		ResourceDB.resetInstance();
		ResourceDB.getResourceDB(context);
	}

	/**
	 * True while the account is a trial (preview status "trial").
	 */
	public static boolean appIsTrialEnabled(Context context) {
		return PropsLoader.PreviewStatus.trial.name().equals(PropsLoader.getProperties(context)
				.getProperty(PropsLoader.Property.preview_status, null));
	}

	/**
	 * Fetches the account info for the customer key into the account_info property; handler, if
	 * any, hears when it is done (what 0 when stored, 1 when not).
	 */
	public static void updateAccountInfo(final Context context, final Handler handler) {
		new Thread(() -> {
			JSONObject json = PalmHelper.readJSON(context, getServletCallUrl(context, "accountinfo"));
			boolean stored = json != null && json.optInt("result", -1) == 0;
			if (stored) {
				PropsLoader props = PropsLoader.getProperties(context);
				props.setProperty(PropsLoader.Property.account_info, json.toString());
				props.save(context);
			}
			if (handler != null) {
				handler.sendEmptyMessage(stored ? 0 : 1);
			}
		}).start();
	}
}
