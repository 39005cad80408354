/*
 * Holds one vCard or vCalendar line, already split into command parts and values, and answers
 * queries on it. These cover the property name, parameter tests and lookups, and decoded values.
 * Decoding first undoes quoted-printable using the line's CHARSET, then backslash escapes.
 */
package com.fennolix.nitroid.helpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * One parsed vCard/vCalendar line: the command parts before the colon (property name, then its
 * parameters) and the ';'-separated values after it.
 */
public class ContentLine {
	/** Property name ("TEL", group prefix dropped); for BEGIN/END the first value ("VCARD"). */
	public String mCommand = null;
	public ArrayList<String> mCmdParts;
	public ArrayList<String> mValues;

	public ContentLine(ArrayList<String> cmdParts, ArrayList<String> values) {
		mCmdParts = cmdParts;
		mValues = values;
		if (cmdParts.size() > 0) {
			String name = cmdParts.get(0).trim();
			// Drops a group prefix: "item1.TEL" becomes "TEL". Without a dot, indexOf gives -1 and
			// the whole name stays.
			name = name.substring(name.indexOf('.') + 1);
			if (name.equalsIgnoreCase("BEGIN") || name.equalsIgnoreCase("END"))
				mCommand = values.size() > 0 ? values.get(0).trim() : null;
			else
				mCommand = name;
		}
	}

	/** The i-th value, decoded; null when absent. */
	public String getValue(int i) {
		return i < mValues.size() ? decode(mValues.get(i)) : null;
	}

	/** All values as one text (a ';' inside a text value splits it at parse time). */
	public String getValue() {
		if (mValues.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (String v : mValues)
			sb.append(sb.length() > 0 ? ";" : "").append(v);
		return decode(sb.toString());
	}

	/** A parameter or type ("WORK", "TYPE=WORK,VOICE", "ENCODING=b"), ignoring case. */
	public boolean hasParam(String p) {
		for (int i = 1; i < mCmdParts.size(); i++) {
			String part = mCmdParts.get(i).replace("\"", "");
			// Without '=' the whole part is the value, so a bare "WORK" matches either way.
			// "TYPE=WORK,VOICE" matches "VOICE", and "ENCODING=QUOTED-PRINTABLE" matches
			// "QUOTED-PRINTABLE".
			String val = part.substring(part.indexOf('=') + 1);
			if (part.equalsIgnoreCase(p))
				return true;
			for (String t : val.split(","))
				if (t.trim().equalsIgnoreCase(p))
					return true;
		}
		return false;
	}

	/** Value of a named parameter ("ROLE" of ROLE=OPT-PARTICIPANT), or null. */
	public String getParam(String name) {
		for (int i = 1; i < mCmdParts.size(); i++) {
			String part = mCmdParts.get(i);
			int eq = part.indexOf('=');
			// eq > 0 skips parts that start with '=', and the first match wins.
			if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name))
				return part.substring(eq + 1).replace("\"", "");
		}
		return null;
	}

	private String decode(String v) {
		if (hasParam("QUOTED-PRINTABLE"))
			v = decodeQP(v, getParam("CHARSET"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char ch = v.charAt(i);
			if (ch == '\\' && i + 1 < v.length()) {
				char nx = v.charAt(++i);
				// A backslash before n or N becomes a newline, and any other escaped character
				// stands for itself, so an escaped ';' gives ';'. A trailing lone backslash is
				// kept.
				sb.append(nx == 'n' || nx == 'N' ? '\n' : nx);
			} else
				sb.append(ch);
		}
		return sb.toString();
	}

	static String decodeQP(String v, String charset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < v.length(); i++) {
			char ch = v.charAt(i);
			// Needs two characters after '='. "=3D" becomes the byte of '=', while a final "=" or
			// "=ZZ" keeps the '='.
			if (ch == '=' && i + 2 < v.length()) {
				try {
					bos.write(Integer.parseInt(v.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
					// not an escape, keep the '='
				}
			}
			bos.write(ch);
		}
		try {
			// No charset means UTF-8; an unknown name throws and also falls back to UTF-8.
			return new String(bos.toByteArray(), charset == null ? "UTF-8" : charset);
		} catch (Exception e) {
			return new String(bos.toByteArray(), Charset.forName("UTF-8"));
		}
	}
}
