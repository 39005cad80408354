/*
 * Holds one process-wide map of override values that callers change directly through mValues;
 * clear empties the shared map.
 */
package com.fennolix.data.appobjects;

import java.util.Hashtable;

/**
 * Policy values that override the server's policy, by policy name; consulted by PolicyManager
 * after MDMMaster and emptied when the account's preferences change.
 */
public class SecurityOverride
{
	public static final Hashtable<String, String> mValues = new Hashtable<String, String>();

	public static void clear() {
		mValues.clear();
	}
}
