package com.quanetix.android.sync;

import android.content.Context;
import android.net.Uri;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The account's profile from the server: its channels, resources and an optional redirect page.
 * Result 0 is a good profile; -1 means no profile could be read.
 */
public class Profile {

	public static final String FILE_NAME = "profile.json";

	private final String customerKey;
	private int result = -1;
	private String response = null;
	private JSONObject json = null;

	public Profile(Context context, String customerKey) {
		this.customerKey = customerKey;
	}

	public void getProfileDataFromWeb(Context context, String baseUrl) {
		response = PalmHelper.readUrl(context, baseUrl + UBActivity.getMainServletName()
				+ "/profile?ck=" + Uri.encode(customerKey));
		try {
			json = new JSONObject(response);
			result = json.optInt("result", -1);
		} catch (JSONException e) {
			Logr.e("ub-profile", "profile isn't JSON: " + e);
		}
	}

	public String getCustomerKey() {
		return customerKey;
	}

	public String getRedirectURL() {
		return json == null ? null : json.optString("redirect_url", null);
	}

	public boolean isAccountInUseRedirect() {
		return json != null && json.optBoolean("account_in_use");
	}

	/**
	 * The channels to download, empty unless the profile is good.
	 */
	public JSONArray getChannels() {
		JSONArray channels = result == 0 ? json.optJSONArray("channels") : null;
		return channels == null ? new JSONArray() : channels;
	}

	public int getResult() {
		return result;
	}

	public String getResponse() {
		return response;
	}

	/**
	 * Keeps the profile in the data dir, where CategoriesDB and ResourceDB read it; its key becomes
	 * the app's customer key.
	 */
	public void saveProfileString(Context context) {
		PropsLoader.getProperties(context).setCustomerKey(context, customerKey);
		try (FileOutputStream out = new FileOutputStream(new File(UBActivity.getDataDir(context), FILE_NAME))) {
			out.write(response.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logr.e("ub-profile", "can't save the profile: " + e);
		}
	}

	/**
	 * The saved profile, or an empty one before the first sync.
	 */
	public static JSONObject loadSavedProfile(Context context) {
		try {
			File f = new File(UBActivity.getDataDir(context), FILE_NAME);
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * The server's message for a failed profile, else a general text with the result code.
	 */
	public static String getResultErrorMessage(Context context, int result, String response) {
		try {
			String message = new JSONObject(response).optString("message");
			if (!message.isEmpty()) {
				return message;
			}
		} catch (JSONException | NullPointerException e) {
			// no message from the server
		}
		return context.getString(R.string.error_profile, result);
	}
}
