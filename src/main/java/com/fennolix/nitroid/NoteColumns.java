/*
 * Constants for the notes table exposed through the content provider: its base URI, MIME types, a
 * per-note URI format and the default title sort.
 */
package com.fennolix.nitroid;

import android.net.Uri;
import android.provider.BaseColumns;

public class NoteColumns implements BaseColumns
{
	/**
	 * The content:// style URL for notes
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.fennolix.honey.dataproviders.WindroidDataProvider/notes/");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.windroid.task";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.windroid.note";
	/**
	 * Formatted with a numeric id; for example, 42 gives a URI ending in notes/note/42.
	 */
	public static final String CONTACT_URI_FORMAT = "content://com.fennolix.honey.dataproviders.WindroidDataProvider/notes/note/%d";

	
	            
	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "Title ASC";

	
	
}
