/*
 * A bound service that runs one sync at a time per call. sync starts a worker thread that walks
 * the profile's channel list, writes each channel's database file into the data dir and posts a
 * progress message before each file. When the loop ends it posts the SyncResult ordinal to the
 * result handler, then drops foreground state and stops itself. onStartCommand promotes the
 * service to the foreground with a notification only when the start_update_in_foreground property
 * is set.
 */
package com.quanetix.android.sync;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads each channel database of a profile into the data dir. Bound by SyncView, which hears
 * the progress (arg1 percent, obj channel name) and the result (arg1 a SyncResult ordinal).
 */
public class SyncService extends Service {

	/**
	 * Receivers get only ordinal() in arg1, so reordering these constants changes the numbers they
	 * decode.
	 */
	public enum SyncResult { success, fail_null_profile, fail_cant_create_file }

	public class SyncBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}

	private final IBinder binder = new SyncBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PropsLoader props = PropsLoader.getProperties(this);
		// The stored value must be exactly "true"; a missing property falls back to "false" and
		// leaves the service in the background.
		if ("true".equals(props.getProperty(PropsLoader.Property.start_update_in_foreground, "false"))) {
			PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
					PendingIntent.FLAG_IMMUTABLE);
			startForeground(13, UBActivity.buildNotif(this, R.drawable.img_notification_sync,
					getString(R.string.app_name) + " " + getString(R.string.update),
					getString(R.string.updating_your_subscriptions), pi, false));
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void sync(final Profile profile, final String baseUrl, final Handler progressHandler,
			final Handler resultHandler) {
		// Network and disk work run off the main thread; the handlers carry the messages back.
		new Thread(() -> {
			SyncResult result = download(profile, baseUrl, progressHandler);
			Message msg = resultHandler.obtainMessage();
			msg.arg1 = result.ordinal();
			resultHandler.sendMessage(msg);
			// This runs after every result, including when the service was never in the
			// foreground.
			stopForeground(true);
			stopSelf();
		}).start();
	}

	private SyncResult download(Profile profile, String baseUrl, Handler progressHandler) {
		JSONArray channels = profile.getChannels();
		// An empty channel list ends the run before any progress message is sent.
		if (channels.length() == 0) {
			return SyncResult.fail_null_profile;
		}
		for (int i = 0; i < channels.length(); i++) {
			JSONObject c = channels.optJSONObject(i);
			// The percent is taken before each download with integer division, so 3 channels send
			// 0, 33 and 66, and 4 channels send 0, 25, 50 and 75.
			progressHandler.obtainMessage(0, 100 * i / channels.length(), 0, c.optString("name")).sendToTarget();
			String url = baseUrl + UBActivity.getMainServletName() + "/channel?ck="
					+ Uri.encode(profile.getCustomerKey()) + "&code=" + c.optInt("code");
			// Any IOException, whether from opening the file or from downloadFile, ends the run
			// with fail_cant_create_file; files already written stay on disk.
			try (FileOutputStream out = new FileOutputStream(UBActivity.getDataDir(this) + c.optString("db"))) {
				PalmHelper.downloadFile(out, url);
			} catch (IOException e) {
				Logr.e("ub-sync", "can't create " + c.optString("db") + ": " + e);
				return SyncResult.fail_cant_create_file;
			}
		}
		// The closing 100% message has a null obj, so SyncView moves the bar but keeps the last
		// channel's text.
		progressHandler.obtainMessage(0, 100, 0, null).sendToTarget();
		return SyncResult.success;
	}
}
