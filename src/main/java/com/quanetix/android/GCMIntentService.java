/*
 * Handles push messages and registration callbacks from the cloud messaging service. onMessage
 * passes each intent to doMessage, which reads optional "msg" and "action" extras, settles on one
 * action, and runs a favorites sync or an account refresh for it. doMessage then posts a
 * notification whenever text remains. Registration and unregistration pass the device id to the
 * GCM helper, and testMessage builds the same intent shape so the flow can be tried locally.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.sync.SyncFavorites;

public class GCMIntentService extends GCMBaseIntentService 
{
	/**
	 * Constant names must match the "action" extra exactly, case included, because doMessage
	 * resolves them with valueOf.
	 */
	public enum NotificationAction { 
		NONE,
		SYNC,
		SYNC_FAVS,
		ACCOUNT_INFO_CHANGED
	};

	/**
	 * The constant names themselves are the extra keys: name() yields "msg" and "action".
	 */
	private enum BundleKey { msg, action };
	private static final String TAG = "GCMIntentService";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	
	public GCMIntentService() 
	{
		super(SENDER_ID);
	}

	
	/**
	 * Static so that testMessage can reach it without a service instance, and it reads only the
	 * intent and context.
	 */
	private static void doMessage(Context context, Intent intent)
	{
		Log.i(TAG,"Received message");
		String msg = null;
		NotificationAction action = NotificationAction.NONE;
		
		if (intent != null)
		{
			Bundle b = intent.getExtras();
			if (b != null)
			{
				if (b.containsKey(BundleKey.msg.name()))
				{
					Log.i(TAG,"got msg");
					msg = b.getString(BundleKey.msg.name());
				}

				
				if (b.containsKey(BundleKey.action.name()))
				{
					Log.i(TAG,"got action");
					try
					{
						// An unknown name throws IllegalArgumentException, which is logged, and
						// action stays NONE.
						action = NotificationAction.valueOf(b.getString(BundleKey.action.name()));
					}
					catch (IllegalArgumentException e)
					{
						Log.e(TAG, e.getMessage());
					}
				}
				
				// a message prefixed with the action name carries that action
				String actionString = NotificationAction.ACCOUNT_INFO_CHANGED.name();
				// The prefix overrides any action extra: "ACCOUNT_INFO_CHANGEDPlan renewed"
				// becomes msg "Plan renewed" with action ACCOUNT_INFO_CHANGED.
				if (msg != null && msg.startsWith(actionString))
				{
					msg = msg.substring(actionString.length());
					action = NotificationAction.ACCOUNT_INFO_CHANGED;
				}
				
				
			}

		}

		Log.i(TAG,"msg: " + msg + ", action: " + action.name());
		
		// SYNC and NONE start no work here and only lead to the notification below.
		if (action == NotificationAction.SYNC_FAVS)
		{
			SyncFavorites.getSyncFavorites(context).sync(false, null);
			GCM.sendMessageThroughRegisteredHandler(NotificationAction.SYNC_FAVS);
		}
		else if (action == NotificationAction.ACCOUNT_INFO_CHANGED)
		{
			UBActivity.updateAccountInfo(context, null);
		}
		

		// A message that was exactly the prefix is empty after stripping, so it shows nothing.
		if (msg != null && msg.length() > 0)
		{
			generateNotification(context, msg, action);
		}

	}
	
	
	private static void generateNotification(Context context, String msg, NotificationAction action) 
	{
		// Every message uses the fixed id 12, and action is not passed on.
		UBActivity.sendNotif(context, 12, R.mipmap.ic_launcher, context.getString(R.string.app_name), msg, null, true);
	}


	/**
	 * for testing locally
	 */
	public static void testMessage(Context context, String msg, NotificationAction action)
	{
		Intent intent = new Intent();
		intent.putExtra(BundleKey.msg.name(), msg);
		intent.putExtra(BundleKey.action.name(), action.name());
		doMessage(context,intent);
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		Log.i(TAG,"Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) 
	{
		Log.i(TAG,"Received error: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		doMessage(context, intent);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		Log.i(TAG,"Received recoverable error: " + errorId);
		// Retry behavior is left to the base class's answer.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String regId) 
	{
		Log.i(TAG,"Device registered: regId = " + regId);
		GCM.registerWithServer(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) 
	{
		Log.i(TAG,"Device unregistered");
		// Server unregistration runs only when the registrar records a server registration.
		if (GCMRegistrar.isRegisteredOnServer(context))
		{
			GCM.unregisterWithServer(context, regId);
		} 
		else
		{
			Log.i(TAG,"Ignoring unregister callback");
		}
	}
	
}
