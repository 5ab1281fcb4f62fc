/*
 * Wraps the sync screen's text, progress bar and the web view found beside them. bindToSyncService
 * binds SyncService and, once connected, starts its sync. Progress arrives on a main-looper
 * handler that moves the bar and the text, while the result goes straight to the caller's handler.
 * Each bind first drops any earlier connection, and the caller unbinds when done.
 */
package com.quanetix.android.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.sync.SyncService;

/**
 * The sync screen: phase text, progress bar and a web view (sync_view_rl). The page in the web
 * view may hand a new customer key, or none, through its DATAOUT interface to ckHandler.
 */
public class SyncView {

	private final TextView tv;
	private final ProgressBar pb;
	private final WebView wv;
	private ServiceConnection connection = null;

	public SyncView(TextView tv, ProgressBar pb, final Handler ckHandler) {
		this.tv = tv;
		this.pb = pb;
		// The web view must have id wv and sit under the same parent as the text view.
		wv = ((View) tv.getParent()).findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		// The page's DATAOUT calls reach ckHandler with what 0.
		wv.addJavascriptInterface(new SignInWebView.DataOut(ckHandler, 0), "DATAOUT");
	}

	public void bindToSyncService(final Context context, final Profile profile, final String baseUrl,
			final Handler resultHandler) {
		// The service posts from its worker thread, so this handler uses the main looper to touch
		// the views; a null obj means the final 100% message.
		final Handler progressHandler = new Handler(Looper.getMainLooper(), msg -> {
			pb.setProgress(msg.arg1);
			if (msg.obj != null) {
				setText(context.getString(R.string.sync_downloading, msg.obj));
			}
			return true;
		});
		// Dropping the old connection first keeps repeated calls from holding two bindings.
		unbind(context);
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				((SyncService.SyncBinder) service).getService().sync(profile, baseUrl, progressHandler, resultHandler);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		// BIND_AUTO_CREATE creates the service if needed; sync starts only in onServiceConnected.
		context.bindService(new Intent(context, SyncService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void unbind(Context context) {
		if (connection != null) {
			context.unbindService(connection);
			// Clearing the field makes a second unbind do nothing.
			connection = null;
		}
	}

	public void setText(String text) {
		tv.setText(text);
	}

	public void loadWebViewDefaultHTML(Context context) {
		wv.loadDataWithBaseURL(null, context.getString(R.string.sync_default_html), "text/html", "utf-8", null);
	}

	public void setWebViewUrl(Context context, String url) {
		wv.loadUrl(url);
	}

	/**
	 * It returns false when there is no history, so the caller handles back itself.
	 */
	public boolean goBackInWebView() {
		if (wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return false;
	}
}
