package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;

import com.quanetix.android.UBAndroid;
import com.quanetix.android.utility.PropsLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP with the app's headers: the app's build and the customer key.
 */
public class HttpConn {

	public static Map<String, String> getAppHeaders(Context context) {
		Map<String, String> headers = new HashMap<>();
		headers.put("X-UB-Build", "" + UBAndroid.BUILD_NUM);
		String ck = PropsLoader.getProperties(context).getCustomerKey();
		if (ck != null) {
			headers.put("X-UB-CK", ck);
		}
		return headers;
	}

	public static void loadUrlWithHeaders(Context context, WebView wv, String url) {
		wv.loadUrl(url, getAppHeaders(context));
	}

	/**
	 * Reads the URL's body into out and/or array (either may be null); returns the bytes read.
	 * @param postData sent as a POST body when not null
	 * @param maxBytes stops after this many bytes; -1 for all
	 * @param useCache whether a cached answer may do
	 * @param progressHandler if any, gets arg1 = bytes read so far
	 * @param user with password: basic authentication, when not null
	 * @param headers more request headers, if any
	 */
	public static int readBinaryUrlToFileOrArray(OutputStream out, ByteArrayOutputStream array, String url,
			String postData, int maxBytes, boolean useCache, Handler progressHandler, String user, String password,
			Map<String, String> headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setUseCaches(useCache);
		if (user != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
					(user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
		}
		if (headers != null) {
			headers.forEach(c::setRequestProperty);
		}
		if (postData != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(postData.getBytes(StandardCharsets.UTF_8));
		}
		int total = 0;
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[8192];
			int n;
			while ((maxBytes < 0 || total < maxBytes) && (n = in.read(buf, 0, maxBytes < 0 ? buf.length
					: Math.min(buf.length, maxBytes - total))) != -1) {
				for (OutputStream o : new OutputStream[]{out, array}) {
					if (o != null) {
						o.write(buf, 0, n);
					}
				}
				total += n;
				if (progressHandler != null) {
					progressHandler.obtainMessage(0, total, 0).sendToTarget();
				}
			}
		} finally {
			c.disconnect();
		}
		return total;
	}
}
