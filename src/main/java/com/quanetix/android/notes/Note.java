package com.quanetix.android.notes;

import java.io.Serializable;

/**
 * A note on a record's text: what the user wrote, and the selection it belongs to (the selected
 * text it starts at, and its length).
 */
public class Note implements Serializable {

	private String text = "";
	private String startLocation;
	private int length;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getStartLocation() {
		return startLocation;
	}

	public void setStartLocation(String startLocation) {
		this.startLocation = startLocation;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
