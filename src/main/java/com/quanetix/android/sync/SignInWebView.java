package com.quanetix.android.sync;

import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

/**
 * A sign-in page from the server in a web view (web_rl). The page hands its result (JSON) to the
 * app through a JavaScript interface; the handler gets it in msg.obj, with msg.what as given.
 */
public class SignInWebView {

	/**
	 * The page's way back to the app: sendData(text) hands text (null when empty) to the handler.
	 */
	public static class DataOut {
		private final Handler handler;
		private final int what;

		public DataOut(Handler handler, int what) {
			this.handler = handler;
			this.what = what;
		}

		@JavascriptInterface
		public void sendData(String data) {
			handler.obtainMessage(what, data == null || data.isEmpty() ? null : data).sendToTarget();
		}
	}

	private final RelativeLayout rl;
	private final WebView wv;
	private boolean ignorePrevUrlCheck = false;
	private String prevUrl = null;

	/**
	 * @param what the msg.what of the messages to handler
	 * @param jsInterfaceName the name the page calls the app by
	 * @param clearCache whether to drop the web view's cache before loading
	 */
	public SignInWebView(UBActivity activity, String url, Handler handler, int what, String jsInterfaceName,
			boolean clearCache) {
		rl = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.web_rl, null);
		wv = rl.findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		if (clearCache) {
			wv.clearCache(true);
		}
		wv.addJavascriptInterface(new DataOut(handler, what), jsInterfaceName);
		// unless told to ignore it, a load of the page just loaded is dropped
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!ignorePrevUrlCheck && url.equals(prevUrl)) {
					return true;
				}
				prevUrl = url;
				return false;
			}
		});
		wv.loadUrl(url);
	}

	public void setIgnorePrevUrlCheck(boolean ignore) {
		ignorePrevUrlCheck = ignore;
	}

	public View getView() {
		return rl;
	}

	public void setWebViewVisibility(int visibility) {
		wv.setVisibility(visibility);
	}
}
