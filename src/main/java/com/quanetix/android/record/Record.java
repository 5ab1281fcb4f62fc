package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.SQLiteRec;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A record of a channel, kept in the channel's database.
 */
public class Record implements Serializable {

	protected final RecordUrl url;

	public Record(RecordUrl url) {
		this.url = url;
	}

	/**
	 * The record's channel, or null when this device has no such channel.
	 */
	public SQLiteRec getCategory(Context context) {
		return CategoriesDB.getCategoriesDB(context).getSQLiteRec(url.getCatCode());
	}

	/**
	 * The record's page, or null when it can't be found.
	 */
	public String getHtml(Context context) {
		SQLiteRec category = getCategory(context);
		byte[] data = category == null ? null : category.readData(context, url.getName());
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
