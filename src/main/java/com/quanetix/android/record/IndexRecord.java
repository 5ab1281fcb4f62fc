package com.quanetix.android.record;

/**
 * A record reached through an index or a link; a transmissions record came from the app's home
 * page.
 */
public class IndexRecord extends Record {

	private final String title;
	private boolean isTransmissionsRec = false;

	/**
	 * @param title the record's title, or null when the link gives none
	 */
	public IndexRecord(RecordUrl url, String title) {
		super(url);
		this.title = title;
	}

	public void setIsTransmissionsRec(boolean isTransmissionsRec) {
		this.isTransmissionsRec = isTransmissionsRec;
	}

	public boolean isTransmissionsRec() {
		return isTransmissionsRec;
	}
}
