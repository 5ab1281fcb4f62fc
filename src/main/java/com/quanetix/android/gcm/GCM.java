package com.quanetix.android.gcm;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.GCMIntentService;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONObject;

/**
 * Push messaging: this device's registration with the server, and a screen's handler for the
 * push actions it wants to hear of.
 */
public class GCM {

	private static Handler registeredHandler = null;

	/**
	 * The handler (one at a time; null for none) that gets each push action as msg.obj.
	 */
	public static void registerHandler(Handler handler) {
		registeredHandler = handler;
	}

	public static void sendMessageThroughRegisteredHandler(GCMIntentService.NotificationAction action) {
		Handler h = registeredHandler;
		if (h != null) {
			h.obtainMessage(0, action).sendToTarget();
		}
	}

	public static void registerWithServer(Context context, String regId) {
		if (callServer(context, "gcmregister", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	public static void unregisterWithServer(Context context, String regId) {
		if (callServer(context, "gcmunregister", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	private static boolean callServer(Context context, String call, String regId) {
		JSONObject answer = PalmHelper.readJSON(context,
				UBActivity.getServletCallUrl(context, call + "?regid=" + Uri.encode(regId)));
		Logr.i("ub-gcm", call + ": " + answer);
		return answer != null && answer.optInt("result", -1) == 0;
	}
}
