package com.fennolix.nitroid;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs, MIME types and sort orders for the events table; BaseColumns adds _ID.
 */
public class EventColumns implements BaseColumns {
	public EventColumns() {}
	
	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.fennolix.honey.dataproviders.WindroidDataProvider/events/");

	/**
	 * Format with an event id, e.g. 42 gives .../events/event/42.
	 */
	public static final String CONTACT_URI_FORMAT = "content://com.fennolix.honey.dataproviders.WindroidDataProvider/events/event/%d";

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of events.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.windroid.events";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single event.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.windroid.event";

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "StartDateTime ASC";
	/**
	 * Orders events by reminder time, earliest first.
	 */
	public static final String REMINDER_SORT_ORDER = "ReminderAt ASC";
}
