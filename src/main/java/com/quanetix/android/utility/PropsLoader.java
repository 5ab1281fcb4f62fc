/*
 * Holds one process-wide Properties set, loaded once from the data dir the first time
 * getProperties is called. Reads and writes work in memory, and only save writes the whole set
 * back to the file. setCustomerKey and setPreliminaryCustomerKey save at once, while setProperty,
 * remove and setPreviewStatus need a later save to last. resetInstance drops the singleton so the
 * next getProperties rereads the file.
 */
package com.quanetix.android.utility;

import android.content.Context;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's properties, kept in a file in the data dir; one instance per process until
 * resetInstance.
 */
public class PropsLoader {

	public static final String FILE_NAME = "ub.properties";

	/**
	 * The constant names are the keys in the file, so renaming one leaves its stored value unread.
	 */
	public enum Property {
		syncing,
		donesyncing,
		sign_in_flag,
		start_update_in_foreground,
		customer_key,
		preliminary_customer_key,
		preview_status,
		base_url,
		account_info
	}

	public enum PreviewStatus { active_key, trial }

	private static PropsLoader instance = null;

	private final Properties props = new Properties();

	private PropsLoader(Context context) {
		load(getFile(context), props);
	}

	/**
	 * Reads the properties file, if there is one, into props.
	 */
	static void load(File f, Properties props) {
		// With no file, props stays empty; a read error is only logged, so callers get their
		// defaults.
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			} catch (IOException e) {
				Logr.e("PropsLoader", "can't read " + f + ": " + e);
			}
		}
	}

	private static File getFile(Context context) {
		return new File(UBActivity.getDataDir(context), FILE_NAME);
	}

	/**
	 * Static synchronization keeps two threads from each building an instance.
	 */
	public static synchronized PropsLoader getProperties(Context context) {
		if (instance == null) {
			instance = new PropsLoader(context);
		}
		return instance;
	}

	public static synchronized void resetInstance() {
		instance = null;
	}

	public synchronized String getProperty(Property p, String defaultValue) {
		return props.getProperty(p.name(), defaultValue);
	}

	public synchronized void setProperty(Property p, String value) {
		props.setProperty(p.name(), value);
	}

	public synchronized void remove(Property p) {
		props.remove(p.name());
	}

	public synchronized void save(Context context) {
		File f = getFile(context);
		// Creating the parent directories lets the first save succeed before the data dir exists.
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			// store rewrites the file with every key in memory.
			props.store(out, null);
		} catch (IOException e) {
			Logr.e("PropsLoader", "can't write " + f + ": " + e);
		}
	}

	/**
	 * Deletes the file and forgets every property, as on a new install.
	 */
	public synchronized void deletePropertiesFile(Context context) {
		getFile(context).delete();
		// Memory is cleared as well, so getters return their defaults without a reset.
		props.clear();
	}

	public String getCustomerKey() {
		return getProperty(Property.customer_key, null);
	}

	public void setCustomerKey(Context context, String ck) {
		setProperty(Property.customer_key, ck);
		save(context);
	}

	public String getPreliminaryCustomerKey() {
		return getProperty(Property.preliminary_customer_key, null);
	}

	public void setPreliminaryCustomerKey(Context context, String key) {
		setProperty(Property.preliminary_customer_key, key);
		save(context);
	}

	public void setPreviewStatus(PreviewStatus status) {
		// This is not saved here; it is kept only in memory until save is called.
		setProperty(Property.preview_status, status.name());
	}

	public String getBaseUrl(Context context) {
		// When no base_url is stored, the string resource supplies it.
		return getProperty(Property.base_url, context.getString(R.string.base_url));
	}

	/**
	 * The sign-in flag's name, or "none" before any sign-in.
	 */
	public String loginTypeForAnalytics() {
		return getProperty(Property.sign_in_flag, "none");
	}

	public static String getCreatorId(Context context) {
		return context.getString(R.string.creator_id);
	}
}
