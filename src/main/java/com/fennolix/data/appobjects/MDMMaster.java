/*
 * One process-wide static Hashtable, so every reader sees the same values; Hashtable synchronizes
 * each single call, and clear empties it at once.
 */
package com.fennolix.data.appobjects;

import java.util.Hashtable;

/**
 * Policy values pushed by a device management agent, by policy name (read by PolicyManager).
 */
public class MDMMaster
{
	public static final Hashtable<String, String> mValues = new Hashtable<String, String>();

	public static void clear() {
		mValues.clear();
	}
}
