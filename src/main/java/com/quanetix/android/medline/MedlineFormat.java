package com.quanetix.android.medline;

/**
 * A format a citation can be shared in: its label, the server's format name and the file's
 * extension.
 */
public class MedlineFormat {

	private final String label;
	private final String format;
	private final String extension;

	public MedlineFormat(String label, String format, String extension) {
		this.label = label;
		this.format = format;
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	public String getFormat() {
		return format;
	}

	@Override
	public String toString() {
		return label;
	}
}
