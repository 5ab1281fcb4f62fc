package com.quanetix.android.sync;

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
}
