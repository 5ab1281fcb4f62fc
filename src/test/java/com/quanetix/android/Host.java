package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.utility.PropsLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part in tests and in the start: the content server, free space, service binding, pages. */
public class Host {

	/** Starts stubs/server once per JVM on a free port; returns its base URL. */
	public static synchronized String server() throws Exception {
		if (System.getProperty("ub.base") == null) {
			Process p = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--data",
					Files.createTempDirectory("ubserver").toString()).redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = r.readLine();
			new Thread(() -> r.lines().forEach(l -> { })).start();
			System.setProperty("ub.base", "http://127.0.0.1:" + line.split(" ")[1] + "/");
		}
		return System.getProperty("ub.base");
	}

	/** Points the app at the server, gives it room on disk and binds SyncService as the OS would. */
	public static Application setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PropsLoader.resetInstance();
		CategoriesDB.resetInstance();
		ResourceDB.resetInstance();
		// each test has its own files dir, as a new process would; FileProvider keeps the first one
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		PropsLoader props = PropsLoader.getProperties(app);
		props.setProperty(PropsLoader.Property.base_url, server());
		props.save(app);
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
				Robolectric.buildService(SyncService.class).create().get().onBind(null));
		return app;
	}

	public static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Starts the activity that from started for result, as the OS would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Does what the sign-in page's form does: posts the fields and hands the answer to DATAOUT. */
	public static void submit(WebView wv, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(wv).getLastLoadedUrl()).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes());
		}
		String answer = new String(c.getInputStream().readAllBytes());
		((SignInWebView.DataOut) shadowOf(wv).getJavascriptInterface("DATAOUT")).sendData(answer);
	}

	/** The message of the latest alert dialog, or "" when none showed. */
	public static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : shadowOf(d).getMessage().toString();
	}

	/** Hands the finished child's result back to the activity that started it, as the OS would. */
	public static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
