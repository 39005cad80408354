/*
 * Static Base64 helpers delegating to android.util.Base64; encoding gives a single line unless
 * line breaks are asked for.
 */
package com.fennolix.nitroid.helpers;

/**
 * Base64 text codec (standard alphabet, padded) on android.util.Base64.
 */
public class Base64
{
	public Base64()
	{
	}

	/**
	 * One unbroken line, as NO_WRAP gives.
	 */
	public static String encode(byte[] data)
	{
		return encode(data, false);
	}

	/** lineBreaks: MIME style lines of 76 characters. */
	public static String encode(byte[] data, boolean lineBreaks)
	{
		return android.util.Base64.encodeToString(data, lineBreaks ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
	}

	/** Throws IllegalArgumentException on text that is not Base64; line breaks are skipped. */
	public static byte[] decode(String text)
	{
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
