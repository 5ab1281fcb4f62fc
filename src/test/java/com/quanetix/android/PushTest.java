/*
 * Drives GCMIntentService with push intents and registration callbacks under Robolectric. A push
 * carries an action extra that picks the work and a msg extra that is posted as notification 12,
 * which shown() reads back. A handler registered with GCM hears the NotificationAction of a
 * handled push. The registration test writes a profile file, lets MainActivity start the service
 * intent, and replays that intent so the device id reaches the server.
 */
package com.quanetix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.quanetix.android.GCMIntentService.NotificationAction;
import com.quanetix.android.gcm.GCM;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private PropsLoader props;
	private GCMIntentService service;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
		props = PropsLoader.getProperties(app);
		props.setCustomerKey(app, "CK-DEMO-1");
		service = Robolectric.buildService(GCMIntentService.class).create().get();
	}

	/**
	 * Returns the text of notification 12, or null when none is posted; every push in these tests
	 * is checked through that one id.
	 */
	private String shown() {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void syncFavsFetchesFavoritesAndTellsTheScreen() throws Exception {
		List<Object> heard = new ArrayList<>();
		// The handler receives the NotificationAction as the message obj; it is unregistered at
		// the end so later tests do not add to this list.
		GCM.registerHandler(new Handler(Looper.getMainLooper(), m -> heard.add(m.obj)));
		Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("action", "SYNC_FAVS").putExtra("msg", "New favorites");
		// startCommand delivers the RECEIVE intent through the service's normal entry point
		// instead of calling onMessage directly.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		File favs = new File(app.getFilesDir(), "favorites.json");
		// SYNC_FAVS must do three things here: tell the handler, write favorites.json and post the
		// msg.
		Host.await(() -> !heard.isEmpty() && favs.exists() && shown() != null);
		assertEquals(NotificationAction.SYNC_FAVS, heard.get(0));
		assertTrue(new String(Files.readAllBytes(favs.toPath())).contains("Aspirin"));
		assertEquals("New favorites", shown());
		GCM.registerHandler(null);
	}

	@Test
	public void accountInfoChangedPrefixIsCutOff() throws Exception {
		// Exactly ACCOUNT_INFO_CHANGED refreshes account_info and posts nothing; text after that
		// prefix is cut off and shown, so ACCOUNT_INFO_CHANGEDHello shows Hello.
		GCMIntentService.testMessage(app, "ACCOUNT_INFO_CHANGED", NotificationAction.NONE);
		Host.await(() -> props.getProperty(PropsLoader.Property.account_info, "").contains("Demo User"));
		assertNull(shown());
		GCMIntentService.testMessage(app, "ACCOUNT_INFO_CHANGEDHello", NotificationAction.NONE);
		assertEquals("Hello", shown());
	}

	@Test
	public void unknownActionStillShowsAndNoExtrasDoNothing() {
		// An intent with no extras posts nothing, while an unknown action still posts its msg and
		// logs the action's name.
		service.onMessage(app, new Intent());
		assertNull(shown());
		service.onMessage(app, new Intent().putExtra("action", "BOGUS").putExtra("msg", "Hi"));
		assertEquals("Hi", shown());
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(l -> l.msg.contains("BOGUS")));
	}

	@Test
	public void homeRegistersTheDeviceWithTheServer() throws Exception {
		// A profile with result 0 is written first; MainActivity then starts the registration
		// service intent, which is replayed here.
		Files.write(new File(app.getFilesDir(), Profile.FILE_NAME).toPath(), "{\"result\":0}".getBytes());
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent reg = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, reg).create().startCommand(0, 1);
		Host.await(() -> GCMRegistrar.isRegisteredOnServer(app));
		String id = reg.getStringExtra("registration_id");
		// The registration id must appear in what the accountinfo servlet call returns.
		assertTrue(PalmHelper.readJSON(app, UBActivity.getServletCallUrl(app, "accountinfo")).toString().contains(id));
		// The first unregister clears the server-registered flag; a second one is only logged as
		// ignored.
		service.onUnregistered(app, id);
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		service.onUnregistered(app, id);
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(l -> l.msg.equals("Ignoring unregister callback")));
	}
}
