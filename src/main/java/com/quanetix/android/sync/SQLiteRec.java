package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;

/**
 * A channel's SQLite database: its file name in the data dir.
 */
public class SQLiteRec {

	private final String dbName;

	public SQLiteRec(String dbName) {
		this.dbName = dbName;
	}

	public String getDBName() {
		return dbName;
	}

	/**
	 * The data of the named row of the channel's dt table (a record, an image), or null.
	 */
	public byte[] readData(Context context, String name) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(context) + dbName, null,
				SQLiteDatabase.OPEN_READONLY);
			 Cursor cr = db.query("dt", new String[]{"data"}, "name=?", new String[]{name}, null, null, null)) {
			return cr.moveToFirst() ? cr.getBlob(0) : null;
		} catch (SQLiteException e) {
			Logr.e("ub-record", "can't read " + name + " from " + dbName + ": " + e);
			return null;
		}
	}
}
