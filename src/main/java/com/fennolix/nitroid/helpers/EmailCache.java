/*
 * Keeps a bounded list of recently seen addresses, newest last, and offers it to auto-complete as
 * an extra cursor. extractAndAdd parses address-list text with one pattern. It moves each address
 * to the newest end of an insertion-ordered map keyed by the lower-cased address. getCursor walks
 * that map from oldest to newest and skips addresses the contact cursors already hold. It returns
 * the rest as a MatrixCursor in the contact column layout. The map is static and every access
 * holds its lock, so all threads share one cache.
 */
package com.fennolix.nitroid.helpers;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Addresses of mail sent, viewed or invited this session, offered by the compose auto-complete
 * after the contacts it found.
 */
public class EmailCache
{
	/**
	 * Once the map grows past this size, the oldest entry is dropped.
	 */
	private static final int MAX_ENTRIES = 200;
	// "Name" <mail>, Name <mail> or a bare mail address
	private static final Pattern ADDRESS = Pattern.compile(
			"(?:\"([^\"]*)\"|([^,;<>\"]*))\\s*<([^<>@\\s]+@[^<>\\s]+)>|([^\\s,;<>\"]+@[^\\s,;<>\"]+)");
	// the columns of ComposeMessage.CONTACT_PROJECTION
	private static final String[] COLUMNS = { "_id", "FullName", "Email1", "Email2", "Email3", "Photo" };

	// lower-case address -> display name; most recent last
	private static final LinkedHashMap<String, String[]> mCache = new LinkedHashMap<String, String[]>();

	public static void extractAndAdd(String addressList)
	{
		if (addressList == null)
			return;
		Matcher m = ADDRESS.matcher(addressList);
		synchronized (mCache)
		{
			while (m.find())
			{
				// Groups: 1 is a quoted name, 2 an unquoted name, 3 the address in angle brackets,
				// 4 a bare address. Each match sets either group 3 or group 4.
				String email = m.group(3) != null ? m.group(3) : m.group(4);
				String name = m.group(1) != null ? m.group(1) : m.group(2);
				// A bare address, or a name that is empty after trimming, uses the address itself
				// as its display name.
				name = name == null || name.trim().length() == 0 ? email : name.trim();
				String key = email.toLowerCase(Locale.US);
				// In a LinkedHashMap, put alone leaves an existing key at its old place. Removing
				// the key first moves a repeated address to the newest end, and its latest
				// spelling and name replace the old ones.
				mCache.remove(key);
				mCache.put(key, new String[] { name, email });
				// Each added address can push the size at most one over the limit, so one removal
				// is enough. The first key in iteration order is the oldest.
				if (mCache.size() > MAX_ENTRIES)
					mCache.remove(mCache.keySet().iterator().next());
			}
		}
	}

	/**
	 * Cached addresses whose name or address starts with the constraint and which none of the
	 * existing cursors (address in column 2) lists; null when there are none.
	 */
	public static Cursor getCursor(String constraint, ArrayList<Cursor> existing)
	{
		// A null or blank constraint gives an empty prefix, and every entry starts with an empty
		// prefix.
		String prefix = constraint == null ? "" : constraint.trim().toLowerCase(Locale.US);
		ArrayList<String> known = new ArrayList<String>();
		if (existing != null)
			for (Cursor c : existing)
				if (c != null && c.getColumnCount() > 2 && c.moveToFirst())
				{
					do
					{
						String s = c.getString(2);
						if (s != null)
							known.add(s.toLowerCase(Locale.US));
					} while (c.moveToNext());
					// Each existing cursor is put back before its first row, so its owner can read
					// it again from the start.
					c.moveToPosition(-1);
				}
		MatrixCursor mc = new MatrixCursor(COLUMNS);
		// Row ids count down from -100: -100, -101, and so on, one per row added.
		long id = -100;
		synchronized (mCache)
		{
			for (String[] entry : mCache.values())
			{
				String email = entry[1].toLowerCase(Locale.US);
				// Both sides are lower case, so a contact that lists the same address in another
				// case still hides the cached entry.
				if (known.contains(email))
					continue;
				if (email.startsWith(prefix) || entry[0].toLowerCase(Locale.US).startsWith(prefix))
					mc.addRow(new Object[] { id--, entry[0], entry[1], "", "", null });
			}
		}
		// An empty result is closed here and the caller gets null instead of an empty cursor.
		if (mc.getCount() == 0)
		{
			mc.close();
			return null;
		}
		return mc;
	}
}
