package com.quanetix.android.view;

/**
 * A record's page.
 */
public class RecordView {

	/**
	 * Keys of the Bundle a link's hit test fills.
	 */
	public enum BundleKey { WEB_LINK, INTERNAL_WEB_LINK, IMAGE_LINK_INFO, MAILTO, PHONE, MEDLINE_LINK }
}
