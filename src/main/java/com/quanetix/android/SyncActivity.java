/*
 * SyncActivity runs the sync screen: it checks connectivity, free storage and a stored customer
 * key on a worker thread, then starts the sync service or falls back to the sign-in dialog. Worker
 * threads send message codes to Handlers created on the main thread, so dialogs, toasts and
 * startSync all run on the UI thread. The profile field is written by a worker before the message
 * that leads to startSync is sent, and startSync dereferences it, so that order must hold. A
 * "syncing" property is set while the service runs; onPause reads it to post notification 12, and
 * the bind callback clears it. On a successful sync the activity resets cached singletons and
 * finishes with an initial_syncing_done result, unless the profile carries a redirect to show.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SQLStyleJS;
import com.quanetix.android.utility.Testing;
import com.quanetix.android.view.SyncView;

import java.io.File;

public class SyncActivity extends UBActivity {
	
	public static final String TAG = "UB_SyncActivity";
	
	
	//true if went to background during sync
	private boolean leftTheAppDuringSync = false;

	
	/**
	 * Set when the show_init extra has any non-null value; when true, setUpSync shows the sign-in
	 * UI even if a customer key is stored.
	 */
	private boolean showInitialDialog = false;
	private boolean canRestore = false;
	/**
	 * Purchase action from the iap_buy extra, or null; it is handed to CentralsSignIn and decides
	 * whether cancelling the sign-in dialog reports exit_app or reset_app.
	 */
	private InAppAction iaa = null;
	
	
	/**
	 * Written on worker threads in setUpSync and in the SyncView handler, then read on the main
	 * thread by startSync; it stays null until one of those fetches completes.
	 */
	private Profile profile = null;

	
	private RelativeLayout syncRL;
	
	/**
	 * Only one sign-in dialog is kept, because showInitialUI dismisses the previous one before
	 * replacing it.
	 */
	private Dialog initialDialog = null;
	
	private SyncView syncView;
	
	
	
	/**
	 * Built with the sign-in dialog; the dialog's back-key listener asks it to go back first.
	 */
	private CentralsSignIn csi = null;
	
	//true once the sync service callback has fired
	private boolean completedSyncing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Presence is tested with get()!=null, so any value for show_init or can_restore, even
		// false, turns the flag on.
		Bundle b = getIntent().getExtras();
		if (b!=null) {
			showInitialDialog = b.get(IntentExtraField.show_init.name())!=null;
			canRestore = b.get(IntentExtraField.can_restore.name())!=null;
			iaa = b.getParcelable(IntentExtraField.iap_buy.name());
		}
		Logr.i("ub-bil", "SyncActivity onCreate, showInitialDialog: " + showInitialDialog 
				+ ", canRestore: " + canRestore + ", iaa url: " + (iaa==null?"null iaa":iaa.getUrl()));
		if (!getTabMode()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		LayoutInflater inflater = getLayoutInflater();
		syncRL = (RelativeLayout) inflater.inflate(R.layout.sync_view_rl, null);
		setContentView(syncRL);
		// msg.obj carries a customer key. If it is null, the user is asked to sign in again and
		// the properties are wiped. Otherwise the profile is fetched on a new thread and ph,
		// created here on the main looper, calls startSync once profile is set.
		syncView = new SyncView(syncRL.findViewById(R.id.sync_phase_text_view),
				syncRL.findViewById(R.id.sync_prog_bar),
				new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						final Context context = SyncActivity.this;
						final String ck = (String) msg.obj;
						if (context!=null) {
							if (ck==null) {
								Toast.makeText(context, "customer key is null, please sign in again", Toast.LENGTH_SHORT).show();
								
								PropsLoader props = PropsLoader.getProperties(context);
								//delete Android properties so that Android behaves as though app is being installed the first time
								props.deletePropertiesFile(context);
								
							} else {
								final Handler ph = new Handler(new Handler.Callback() {
		
									@Override
									public boolean handleMessage(Message msg) {
										
										startSync();
										return false;
									}
								});
								Thread t = new Thread(new Runnable() {
		
		
									@Override
									public void run() {
										SyncActivity context = SyncActivity.this;
										if (context!=null) {
											PropsLoader props = PropsLoader.getProperties(context);
											profile = new Profile(context, ck);
											profile.getProfileDataFromWeb(context, props.getBaseUrl(context));
											ph.sendEmptyMessage(0);
										}
									}
										
								});
								t.start();
							}
						}
						return false;
					}
					
				}));
		
		
		// Called last so syncView exists before any message can reach startSync.
		setUpSync();

	}


	@Override
	public void onResume() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears notification 12, the same id that onPause posts while a sync is running.
		notificationManager.cancel(12);
		// Cleared here so that a later onActivityResult reruns setUpSync.
		leftTheAppDuringSync = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		//only send notif while a sync is running
		PropsLoader props = PropsLoader.getProperties(this);
		if (props.getProperty(PropsLoader.Property.syncing, "false").equals("true")) {
			leftTheAppDuringSync = true;
			sendNotif(SyncActivity.this, 12,
					R.drawable.img_notification_sync, 
					getString(R.string.app_name) + " " + getString(R.string.update), 
					getString(R.string.updating_your_subscriptions), 
					IntentExtraField.sync_notification.name(), true);
		}
		super.onPause();
	}

	
	
	/**
	 * A result whose extras hold initial_syncing_done true makes this activity finish with the
	 * same result; setUpSync is rerun unless the app went to the background during a sync.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logr.i("ub-bil", "SyncActivity, onActivityResult");
		Bundle b = null;
		if (data!=null) {
			b = data.getExtras();
		}
		
		if (b!=null) {
			boolean exitWithInitialSyncingDone = b.getBoolean(IntentExtraField.initial_syncing_done.name(), false); 
			Logr.i("ub-bil", "SyncActivity, onActivityResult, initial_syncing_done, " + 
					"syncingDone: " + exitWithInitialSyncingDone);
			if (exitWithInitialSyncingDone) {
				exitActivityWithInitialSyncingDone();
			}
		}
		// onActivityResult arrives before onResume, so this flag still reflects a pause that
		// happened mid-sync, and the running sync is not started again.
		if (!leftTheAppDuringSync) {
			setUpSync();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	
	@Override
	public void onDestroy() {
		// Releases what SyncView bound to this activity in startSync.
		syncView.unbind(this);
		super.onDestroy();
	}
	
	
	private void setUpSync() {

		// Created on the main thread, so each case runs on the UI thread. Code 1 means no
		// connection, 2 means low storage, 3 means sign-in is needed, and any other code (the
		// worker sends 0) starts the sync.
		final Handler postThreadHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				
				case(1):{
					//no connection
					Dialog d = getNoConnectionDialog(SyncActivity.this);
					d.show();
					break;
				}
				case(2):{
					//show message about out of memory, and exit upon tapping ok
					showMessageDialog(
							SyncActivity.this, 
							getString(R.string.sync_out_of_mem_msg),
							new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									Intent intent = new Intent();
									intent.putExtra(IntentExtraField.exit_app.name(), IntentExtraField.exit_app.name());
									// Returns RESULT_FIRST_USER with an exit_app extra to the
									// calling activity.
									SyncActivity.this.setResult(RESULT_FIRST_USER, intent);
									SyncActivity.this.finish();
									return false;
								}
							}));
					break;
				}
				case(3):{
					//no customer key or initial dialog requested, bring up sign-in UI
					showInitialUI();
					break;
				}
				default: {
					startSync();
					break;
				}
				}

				return false;
			}
		});
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				final UBActivity activity = SyncActivity.this;

				// A connection type of -1 means there is no network; any other value goes on to
				// the storage check.
				int connType = getConnectionType(activity);
				
				if (connType==-1) {
					postThreadHandler.sendEmptyMessage(1);
				} else {
					
					try {
						// getExternalFilesDir returns null when external storage is unavailable;
						// the free-space check is then skipped and sync goes ahead.
						File f = SyncActivity.this.getExternalFilesDir(null);
						if (f!=null) {
							String appDir = f.getAbsolutePath();
							
							StatFs stat = new StatFs(appDir);
							@SuppressWarnings("deprecation")
							long bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
							if (bytesAvailable<4194304L) {
								//if less than 4mb available, don't try to sync
								postThreadHandler.sendEmptyMessage(2);
								return;
							}
							
						}
					} catch (IllegalArgumentException iae) {
						Log.e("jjj", "can't check available memory, " + iae.toString());
					}
					
					
					PropsLoader props = PropsLoader.getProperties(activity);
					
					String customerKey = props.getCustomerKey();
					if (customerKey!=null && !customerKey.isEmpty()) {
						Logr.i("ub-bil", "SyncActivity.setUpSync, have customer key");
					} else {
						Logr.i("ub-bil", "SyncActivity.setUpSync, no customer key");
					}
					// The profile is fetched on this worker thread, and message 0 is sent only
					// after it returns, so startSync finds profile set.
					if (!showInitialDialog && customerKey!=null && customerKey.length()!=0) {

						profile = new Profile(SyncActivity.this, customerKey);
						profile.getProfileDataFromWeb(activity, props.getBaseUrl(activity));
						postThreadHandler.sendEmptyMessage(0);
						
					} else {
						postThreadHandler.sendEmptyMessage(3);

					}

					
				}
			}
			
		});
		
		t.start();

	}

	/**
	 * Marks the app as signed in with an active key and reopens sync, skipping the sign-in UI
	 */
	private void bypassSignIn() {
		PropsLoader props = PropsLoader.getProperties(this);
		props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
		// The enum constant is stored as its name string through the "" + concatenation.
		props.setProperty(PropsLoader.Property.sign_in_flag, "" + OnBoardingWebView.SignInFlag.sign_in);
		props.save(this);
		openSyncActivity(this);
	}
	
	private void showInitialUI() {
		
		// Testing builds skip the sign-in dialog entirely and go through bypassSignIn.
		if (Testing.getIsTestingApp(this)) {
			bypassSignIn();
		} else {
			dismissInitialDialogIfShowing();
			// A full-screen dialog that ignores outside touches; back presses go through the key
			// listener below.
			initialDialog = new Dialog(this, android.R.style.Theme_DeviceDefault);
			initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			initialDialog.setCanceledOnTouchOutside(false);
			initialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Without a purchase action the result asks the caller to exit the app; with
					// one it asks for a reset.
					String fieldToSet = iaa==null?IntentExtraField.exit_app.name():IntentExtraField.reset_app.name();
					Intent intent = new Intent();
					intent.putExtra(fieldToSet, fieldToSet);
					SyncActivity.this.setResult(RESULT_FIRST_USER, intent);
					SyncActivity.this.finish();
					
				}
			});
			// postBillingHandler is passed in, so sign-in and purchase results come back to this
			// activity.
			csi = new CentralsSignIn(this, canRestore, iaa, postBillingHandler);
			initialDialog.setContentView(csi);
			
			//need this so that soft keyboard is ok
			initialDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			initialDialog.setOnKeyListener(new Dialog.OnKeyListener() {
	
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back first goes to csi.goBack(). If that does not consume it, returning
					// false lets the dialog handle back, which cancels it and runs the cancel
					// listener above.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch(keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (csi.goBack()) {
								return true;
							}
						}
					}
					return false;
				}
				
			});
			// Any exception from show() is caught and ignored, so the dialog is simply not shown.
			try {
				
				initialDialog.show();
			} catch (Exception e) { }
		}
		

	}

	/**
	 * The result is resolved from a preliminary key. For example, a stored preliminary key "abc"
	 * is returned and saved as the customer key, and the preliminary key becomes "[LOADED]". A
	 * second call then sees "[LOADED]" and returns the stored customer key. A null or empty
	 * preliminary key also falls back to the stored customer key. A userSubmittedKey replaces the
	 * preliminary key in the same rules.
	 */
	public static String loadCustomerKeyIfNeeded(Context context, String userSubmittedKey) {
		PropsLoader props = PropsLoader.getProperties(context);
		String ck;
		if (userSubmittedKey==null) {
			//this is the usual route
			ck = props.getPreliminaryCustomerKey();
		} else {
			ck = userSubmittedKey;
		}
		if (ck==null || ck.isEmpty()) {
			ck = props.getCustomerKey();
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, prelim ck empty, have customer key: " + (ck!=null));
		} else if (!ck.equals("[LOADED]")) {
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, loading prelim key");
			//mark the preliminary key as loaded and make it the customer key
			props.setPreliminaryCustomerKey(context, "[LOADED]");
			props.setCustomerKey(context, ck);
		} else {
			ck = props.getCustomerKey();
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, prelim ck already loaded, have customer key: " + (ck!=null));
		}

		return ck;
	}

	/**
	 * Field initializer that runs while the activity is constructed. what==3 reports a null
	 * purchase response. Any other code records a Google purchase and an active key, closes the
	 * sign-in dialog, promotes the preliminary key and reopens sync.
	 */
	private Handler postBillingHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what==3) {
				Logr.e("ub-bil", "postBillingHandler, what=3, null json from GIAPS call after purchase was made");
				Toast.makeText(SyncActivity.this, "An error occurred while processing your purchase, please try again.", Toast.LENGTH_LONG).show();
			} else {
				PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
				props.setProperty(PropsLoader.Property.sign_in_flag, "" + OnBoardingWebView.SignInFlag.google_purchased);
				props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
				props.save(SyncActivity.this);
				
				Logr.i("ub-bil", "postBillingHandler, syncing (2)");
				//dismiss initial dialog
				dismissInitialDialogIfShowing();
				
				loadCustomerKeyIfNeeded(SyncActivity.this, null);
				UBActivity.openSyncActivity(SyncActivity.this, false, false, null);
			}
			return false;
		}
		
	});
	
	/**
	 * Starts the sync service and binds to it; the bind callback dismisses this activity
	 * once syncing succeeds and no redirect is pending.
	 */
	private void startSync() {
		
		// Reset on every start, so onKeyDown does not treat an earlier sync as finished.
		completedSyncing = false;
		syncView.loadWebViewDefaultHTML(this);
		
		// Requires profile to be non-null; each path here runs only after a worker has assigned
		// it.
		final String custKey = profile.getCustomerKey();
		
		// With no customer key the service is not started, and only the redirect handling below
		// runs.
		if (custKey!=null) {
			PropsLoader props = PropsLoader.getProperties(this);
			Intent svIntent = new Intent(this, SyncService.class);
			try {
				startService(svIntent);
			} catch (IllegalStateException ise) {
				//background services can't be started here on Android O and later, use a foreground service
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Log.i("jjjsync","SyncActivity.startSync(), SDK is O or later, calling startForegroundService");
					ContextCompat.startForegroundService(this, new Intent(this, SyncService.class));
					// Records that the service was started as a foreground service.
					props.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
					props.save(this);
				}
			}
			
			
			// Set after the service is started; onPause uses it to decide on the notification, and
			// the bind callback removes it.
			props.setProperty(PropsLoader.Property.syncing, "true");
			props.save(this);
			// In the callback, msg.arg1 is 0 on success; any other value is used as an index into
			// SyncService.SyncResult.values().
			syncView.bindToSyncService(this, profile, props.getBaseUrl(this), new Handler(new Handler.Callback() {				
				@Override
				public boolean handleMessage(Message msg) {
					final SyncActivity context = SyncActivity.this;
					PropsLoader props = PropsLoader.getProperties(context);
					
					// Done before branching, so both success and failure end the syncing state.
					completedSyncing = true;
					props.remove(PropsLoader.Property.syncing);
					props.setProperty(PropsLoader.Property.donesyncing, "true");
					props.save(context);
					
					Logr.i("ub-bil", "SyncActivity, SyncView bindToSyncService callback, have custKey: " + !custKey.isEmpty());
					Logr.i("ub-bil", "SyncActivity, bindToSyncService msg.arg1: " + msg.arg1);
					if (msg.arg1==0) {
						// On success the profile is saved first. Then each listed singleton is
						// reset and the cached image and script directories are deleted before
						// resources are rechecked.
						profile.saveProfileString(context);
						
						ResourceDB.resetInstance();
						CategoriesDB.resetInstance();
						
						BundleImage.deleteImagesDir(context);

						SQLStyleJS.deleteJSDir(context);
						ResourceBundle.clearImageCache();
						
						CatImageCache.getCatImageCache().clear();

						SyncNotes.resetInstance();
						SyncFavorites.resetInstance();
						ForuProfile.resetInstance();
						BadgePropsLoader.getProperties(context); 
						BadgePropsLoader.resetInstance();

						PropsLoader.resetInstance();
						UBUserSettingsDB.resetInstance();
						UBGroupSettingsDB.resetInstance();
						UBAlertsDB.resetInstance();
						UBActivity.recheckResources(context);		
						

						// custKey is non-null here because of the check above; an empty key skips
						// the account update.
						if (custKey.length()>0) {
							updateAccountInfo(getApplicationContext(), null);
						}
						
						//if the profile has a redirect, stay on screen and offer a back button
						String redirURL = profile.getRedirectURL();
						if (redirURL != null && !redirURL.isEmpty()) {
							final ImageView biv = findViewById(R.id.back_button_iv);
							biv.setVisibility(View.VISIBLE);
							biv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									exitActivityWithInitialSyncingDone();
								}
							});
							Logr.i("ub-bil", "SyncActivity, SyncView bindToSyncService callback, staying on screen because of redirect");
						} else {
							exitActivityWithInitialSyncingDone();
						}
						
					} else {
						SyncService.SyncResult result = null;
						try {
						    // An arg1 past the end of values(), for example arg1 ==
						    // values().length, is caught here; result stays null and no error text
						    // is shown.
						    result = SyncService.SyncResult.values()[msg.arg1];
						} catch (ArrayIndexOutOfBoundsException e) {
						    Log.e("ubsync", "SyncActivity.startSync(): " + e);
						}
						if (result!=null) {
							switch (result) {
							case fail_null_profile: {
								String redirURL = profile.getRedirectURL();
								// The error text is shown only when there is no redirect;
								// otherwise the redirect page loaded below fills the web view.
								if (redirURL==null || redirURL.length()==0) {
									syncView.setText(Profile.getResultErrorMessage(context, profile.getResult(), profile.getResponse()));
								}
								break;
							}
							case fail_cant_create_file: {
								syncView.setText(getString(R.string.error_cant_create_files));
							}
							}
						}
					}
					return false;
				}
			}));
		}
		
		// Runs right after binding, before the bind callback fires, and also when custKey was
		// null.
		String redirURL = profile.getRedirectURL();
		if (redirURL != null) {
			//adding "&ob=true" to redirURL 
			redirURL += "&ob=true";
			syncView.setWebViewUrl(this, redirURL);
			// Only the account-in-use redirect is logged under TAG.
			if (profile.isAccountInUseRedirect()) {
				Log.i(TAG, redirURL);
			}
		}
	}
	
	
	/**
	 * Called before a new sign-in dialog is built and after a purchase completes.
	 */
	public void dismissInitialDialogIfShowing() {
		if (initialDialog!=null && initialDialog.isShowing()) {
			initialDialog.dismiss();
		}
	}
	
	/**
	 * Ends SyncActivity, reporting that the initial sync is done.
	 */
	private void exitActivityWithInitialSyncingDone() {
		// RESULT_FIRST_USER with the same initial_syncing_done extra that onActivityResult checks,
		// so an activity started from here that finishes this way also ends this one.
		Intent intent = new Intent();
		String esyncingDone = IntentExtraField.initial_syncing_done.name();
		Logr.i("ub-bil", "SyncActivity, exitActivityWithInitialSyncingDone");
		intent.putExtra(esyncingDone, true);
		setResult(RESULT_FIRST_USER, intent);
		
		finish();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	

	
    /**
     * Back first steps back through the web view's history; only when that fails is a finished
     * sync with a redirect exited, and otherwise default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
        	if (syncView!=null) {
        		if (syncView.goBackInWebView()) {
        			return true;
        		}
        	}
        	
        	// profile can still be null if back is pressed before any worker thread has assigned
        	// it.
        	String redirURL = profile==null?null:profile.getRedirectURL();
        	
        	//after syncing with a redirect showing, back exits with initial_syncing_done
        	if (completedSyncing && redirURL != null && !redirURL.isEmpty()) {
        		exitActivityWithInitialSyncingDone();
        		return true;
        	}
        }
        }
		return super.onKeyDown(keyCode, event);
	}
    


}
