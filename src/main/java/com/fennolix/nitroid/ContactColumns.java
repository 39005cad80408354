package com.fennolix.nitroid;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URI and sort order for the contacts table; BaseColumns adds _ID.
 */
public class ContactColumns implements BaseColumns {
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.AUTHORITY + "/contacts/");

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "FullName ASC";
}
