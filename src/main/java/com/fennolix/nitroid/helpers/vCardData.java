/*
 * Converts between vCard text and Contact objects in both directions. getContact reads the parsed
 * content lines held in mContents through getCommand, getCommands and the value and first helpers,
 * filling names, organisation, dates, phones, e-mails, addresses and photo. The static
 * getSerializedCard writes a VERSION:3.0 card through addLine, addAddress and fold, which escape
 * each line, mark its charset and wrap it.
 */
package com.fennolix.nitroid.helpers;

import android.util.Base64;

import com.fennolix.data.appobjects.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** vCard (2.1/3.0) <-> Contact. Addresses are kept as "street\ncity\nstate\nzip\ncountry". */
public class vCardData extends BaseContentFile {

	public vCardData(ArrayList<ContentLine> contents) {
		mContents = contents;
	}

	public Contact getContact() {
		Contact c = new Contact();
		c.FullName = value("FN");
		ContentLine ln = getCommand("N");
		if (ln != null) {
			// empty parts are dropped by the parser: a lone name that starts FN is the first name
			if (ln.mValues.size() == 1 && c.FullName != null && c.FullName.startsWith(ln.getValue(0) + " "))
				c.FirstName = ln.getValue(0);
			else {
				c.LastName = ln.getValue(0);
				c.FirstName = ln.getValue(1);
				c.MI = ln.getValue(2);
				c.Prefix = ln.getValue(3);
				c.Suffix = ln.getValue(4);
			}
		}
		// Without FN the full name is built from first and last, e.g. only LastName "Smith" gives
		// "Smith"; FileAs always copies the result.
		if (c.FullName == null && (c.FirstName != null || c.LastName != null))
			c.FullName = ((c.FirstName == null ? "" : c.FirstName) + " " + (c.LastName == null ? "" : c.LastName)).trim();
		c.FileAs = c.FullName;
		c.NickName = value("NICKNAME");
		ln = getCommand("ORG");
		if (ln != null) {
			c.Organization = ln.getValue(0);
			c.Department = ln.getValue(1);
		}
		c.Title = value("TITLE");
		c.WebPage = value("URL");
		c.Note = value("NOTE");
		c.Birthday = parseDate(value("BDAY"));
		// Each of these takes the first listed property that is present, in the order given.
		c.WeddingAnniversary = parseDate(first("ANNIVERSARY", "X-ANNIVERSARY", "X-MS-ANNIVERSARY"));
		c.AssistantName = first("X-ASSISTANT", "X-MS-ASSISTANT");
		c.ManagerName = first("X-MANAGER", "X-MS-MANAGER");
		c.SpouseName = first("X-SPOUSE", "X-MS-SPOUSE");

		for (ContentLine tel : getCommands("TEL")) {
			String v = tel.getValue();
			// Types are tested in a fixed order, so a WORK,FAX line counts as a fax and a
			// CELL,WORK line as mobile.
			if (tel.hasParam("FAX")) {
				if (tel.hasParam("HOME"))
					c.HFax = v;
				else if (tel.hasParam("WORK"))
					c.WFax = v;
				else
					c.OFax = v;
			} else if (tel.hasParam("CELL"))
				c.MPhone = v;
			else if (tel.hasParam("PAGER"))
				c.Pager = v;
			else if (tel.hasParam("CAR"))
				c.CarPhone = v;
			else if (tel.hasParam("WORK")) {
				if (c.WPhone == null)
					c.WPhone = v;
				else
					c.WPhone2 = v;
			} else if (tel.hasParam("HOME")) {
				if (c.HPhone == null)
					c.HPhone = v;
				else
					c.HPhone2 = v;
			} else if (c.MPhone == null)
				c.MPhone = v;
			else if (c.HPhone == null)
				c.HPhone = v;
			else if (c.WPhone == null)
				c.WPhone = v;
		}
		ArrayList<ContentLine> emails = getCommands("EMAIL");
		// Only the first three EMAIL lines are kept, in file order.
		c.Email1 = emails.size() > 0 ? emails.get(0).getValue() : null;
		c.Email2 = emails.size() > 1 ? emails.get(1).getValue() : null;
		c.Email3 = emails.size() > 2 ? emails.get(2).getValue() : null;

		for (ContentLine adr : getCommands("ADR")) {
			// full form has PO box and extended address first; usually both are empty and dropped
			int skip = Math.max(0, adr.mValues.size() - 5);
			StringBuilder sb = new StringBuilder();
			for (int i = skip; i < skip + 5; i++)
				sb.append(i > skip ? "\n" : "").append(adr.getValue(i) == null ? "" : adr.getValue(i).trim());
			String a = sb.toString();
			// An ADR with neither WORK nor HOME goes to OAddress; a later line of the same type
			// replaces an earlier one.
			if (adr.hasParam("WORK"))
				c.WAddress = a;
			else if (adr.hasParam("HOME"))
				c.HAddress = a;
			else
				c.OAddress = a;
		}

		ln = getCommand("PHOTO");
		// Photos given as URL or URI are ignored; inline data has its spaces removed before Base64
		// decoding, and a decode failure is logged and leaves Photo null.
		if (ln != null && !ln.hasParam("URL") && !ln.hasParam("URI")) {
			try {
				c.Photo = Base64.decode(ln.getValue(0).replace(" ", ""), Base64.DEFAULT);
			} catch (Exception e) {
				CallLogger.Log("vCard photo not decoded: " + e.getMessage());
			}
		}
		return c;
	}

	public static String getSerializedCard(Contact c) {
		if (c == null)
			return null;
		// Properties are written in a fixed order, and addLine skips any whose values are all
		// empty, so a Contact with only an e-mail yields BEGIN, VERSION, EMAIL and END.
		StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		addLine(sb, "N", c.LastName, c.FirstName, c.MI, c.Prefix, c.Suffix);
		addLine(sb, "FN", c.FullName != null ? c.FullName : c.FileAs);
		addLine(sb, "NICKNAME", c.NickName);
		addLine(sb, "ORG", c.Organization, c.Department);
		addLine(sb, "TITLE", c.Title);
		addLine(sb, "TEL;TYPE=WORK,VOICE", c.WPhone);
		addLine(sb, "TEL;TYPE=WORK,VOICE", c.WPhone2);
		addLine(sb, "TEL;TYPE=HOME,VOICE", c.HPhone);
		addLine(sb, "TEL;TYPE=HOME,VOICE", c.HPhone2);
		addLine(sb, "TEL;TYPE=CELL", c.MPhone);
		addLine(sb, "TEL;TYPE=CAR", c.CarPhone);
		addLine(sb, "TEL;TYPE=PAGER", c.Pager);
		addLine(sb, "TEL;TYPE=WORK,FAX", c.WFax);
		addLine(sb, "TEL;TYPE=HOME,FAX", c.HFax);
		addLine(sb, "TEL;TYPE=FAX", c.OFax);
		addLine(sb, "EMAIL;TYPE=INTERNET", c.Email1);
		addLine(sb, "EMAIL;TYPE=INTERNET", c.Email2);
		addLine(sb, "EMAIL;TYPE=INTERNET", c.Email3);
		addAddress(sb, "ADR;TYPE=WORK", c.WAddress);
		addAddress(sb, "ADR;TYPE=HOME", c.HAddress);
		addAddress(sb, "ADR", c.OAddress);
		addLine(sb, "URL", c.WebPage);
		// Dates are written as yyyy-MM-dd, which parseDate reads back by removing the dashes.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		if (c.Birthday != null)
			addLine(sb, "BDAY", df.format(c.Birthday));
		if (c.WeddingAnniversary != null)
			addLine(sb, "X-ANNIVERSARY", df.format(c.WeddingAnniversary));
		addLine(sb, "X-ASSISTANT", c.AssistantName);
		addLine(sb, "X-MANAGER", c.ManagerName);
		addLine(sb, "X-SPOUSE", c.SpouseName);
		addLine(sb, "NOTE", c.Note);
		if (c.Photo != null && c.Photo.length > 0)
			fold(sb, "PHOTO;ENCODING=b:" + Base64.encodeToString(c.Photo, Base64.NO_WRAP));
		sb.append("END:VCARD\r\n");
		return sb.toString();
	}

	private String value(String cmd) {
		ContentLine ln = getCommand(cmd);
		return ln == null ? null : ln.getValue();
	}

	private String first(String... cmds) {
		for (String cmd : cmds) {
			String v = value(cmd);
			if (v != null)
				return v;
		}
		return null;
	}

	private static Date parseDate(String s) {
		if (s == null)
			return null;
		s = s.trim();
		// E.g. "1980-05-17" becomes "19800517", and "19800517T120000Z" is cut to its first eight
		// digits; unparsable text is logged and gives null.
		String digits = s.replace("-", "");
		try {
			return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(digits.length() > 8 ? digits.substring(0, 8) : digits);
		} catch (Exception e) {
			CallLogger.Log("vCard date not understood: " + s);
			return null;
		}
	}

	private static void addAddress(StringBuilder sb, String cmd, String addr) {
		if (StoopidHelpers.isNullOrEmpty(addr))
			return;
		// The -1 limit keeps trailing empty parts; PO box and extended address are written empty,
		// so "Main St\nTown" becomes ADR:;;Main St;Town;;;.
		String[] p = addr.split("\n", -1);
		String[] v = new String[7];
		v[0] = "";
		v[1] = "";
		for (int i = 0; i < 5; i++)
			v[i + 2] = i < p.length ? p[i] : "";
		addLine(sb, cmd, v);
	}

	/** Adds "CMD:v1;v2..." (escaped, UTF-8 marked when needed) unless every value is empty. */
	private static void addLine(StringBuilder sb, String cmd, String... values) {
		StringBuilder line = new StringBuilder();
		boolean any = false;
		for (int i = 0; i < values.length; i++) {
			String v = values[i] == null ? "" : values[i];
			any |= v.length() > 0;
			if (i > 0)
				line.append(';');
			// Backslash is escaped first so the later escapes are not escaped again; ';', ',' and
			// line breaks become \;, \, and \n.
			line.append(v.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n"));
		}
		if (!any)
			return;
		// Any character above 127 adds CHARSET=UTF-8 to the property name.
		boolean ascii = true;
		for (int i = 0; i < line.length() && ascii; i++)
			ascii = line.charAt(i) < 128;
		fold(sb, cmd + (ascii ? "" : ";CHARSET=UTF-8") + ":" + line);
	}

	/** Lines over 75 characters continue on lines starting with a space. */
	private static void fold(StringBuilder sb, String line) {
		// Chunks of 74 characters plus the leading space keep every physical line within 75, e.g.
		// a 160-character line becomes 74, space+74 and space+12.
		for (int i = 0; i < line.length(); i += 74) {
			if (i > 0)
				sb.append("\r\n ");
			sb.append(line, i, Math.min(line.length(), i + 74));
		}
		sb.append("\r\n");
	}
}
