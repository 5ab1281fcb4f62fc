package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.sync.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte helpers for the Palm-style data files (big-endian) and plain URL reads.
 */
public class PalmHelper {

	public static int getInt(byte b0, byte b1, byte b2, byte b3) {
		return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
	}

	public static int getShort(byte b0, byte b1) {
		return ((b0 & 0xff) << 8) | (b1 & 0xff);
	}

	/**
	 * Returns the body of the URL as UTF-8 text, or an empty string when it can't be read.
	 */
	public static String readUrl(Context context, String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			downloadFile(out, url);
		} catch (IOException e) {
			Log.e("PalmHelper", "readUrl " + url + ": " + e);
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Returns the body of the URL as JSON, or null when it isn't JSON.
	 */
	public static JSONObject readJSON(Context context, String url) {
		try {
			return new JSONObject(readUrl(context, url));
		} catch (JSONException e) {
			Log.e("PalmHelper", "readJSON " + url + ": " + e);
			return null;
		}
	}

	/**
	 * Copies the body of the URL into out; returns the number of bytes copied.
	 */
	public static int downloadFile(OutputStream out, String url) throws IOException {
		return HttpConn.readBinaryUrlToFileOrArray(out, null, url, null, -1, true, null, null, null, null);
	}
}
