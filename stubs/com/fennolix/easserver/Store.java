// Stand-in for an Exchange ActiveSync server: its mailboxes, devices and sync state, kept in memory.
package com.fennolix.easserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.dom.address.AddressList;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.stream.Field;

/**
 * Everything is loaded once, from a seed text file read in the constructor. Unindented lines add
 * users (each given the nine standard folders), extra folders, roots, wipe orders, policy entries
 * or items. Indented lines set fields on the item last started, or with a leading + attach a file
 * to it. Items and attachments draw their ids from the one counter mNext. pending compares a
 * device State's known versions with a folder's items to list adds, changes and deletes, while
 * send parses MIME with mime4j and files copies to local recipients' Inboxes and, optionally, the
 * sender's Sent Items.
 */
final class Store
{
	// ServerId, name, FolderHierarchy type of every mailbox's folders
	static final String[][] FOLDERS = { { "1", "Inbox", "2" }, { "2", "Drafts", "3" }, { "3", "Deleted Items", "4" },
		{ "4", "Sent Items", "5" }, { "5", "Outbox", "6" }, { "6", "Tasks", "7" }, { "7", "Calendar", "8" },
		{ "8", "Contacts", "9" }, { "9", "Notes", "10" } };
	// AirSyncBase names kept on that page whatever the class
	private static final List<String> BASE = Arrays.asList("Body", "Type", "Data", "EstimatedDataSize", "Truncated",
		"Attachments", "Attachment", "DisplayName", "FileReference", "Method", "ContentId", "IsInline");

	static final class User
	{
		String name, pwd, email, display;
		boolean wipe; // an administrator's wipe order for this user's device, until it acknowledges it
		final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
		List<Node> oof = new ArrayList<Node>(List.of(Node.n(18, "OofState", "0")));
	}

	static final class Folder
	{
		String id, name, type;
		final Map<String, Item> items = new LinkedHashMap<String, Item>();

		String cls()
		{
			switch (type)
			{
				case "7": case "15": return "Tasks";
				case "8": case "13": return "Calendar";
				case "9": case "14": return "Contacts";
				case "10": case "17": return "Notes";
				default: return "Email";
			}
		}
	}

	static final class Item
	{
		String id;
		Node data;
		int ver = 1;
	}

	static final class Att
	{
		String name, type;
		byte[] bytes;
	}

	static final class State
	{
		int key;
		final Map<String, Integer> known = new HashMap<String, Integer>();
	}

	static final class Device
	{
		String policyKey, tempKey, recovery;
		int folderKey, heartbeat;
		List<String> ping = new ArrayList<String>();
		final List<String> folders = new ArrayList<String>();
		final Map<String, State> states = new HashMap<String, State>();
		Node info;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Att> atts = new HashMap<String, Att>();
	final Map<String, Device> devices = new HashMap<String, Device>();
	final Node policy = new Node(14, "EASProvisionDoc");
	final List<byte[]> roots = new ArrayList<byte[]>();
	private int mNext = 1;

	Store(Path seed) throws Exception
	{
		Node cur = null;
		String cls = null;
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8))
		{
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			String[] w = t.split(" ", 5);
			if (line.startsWith(" ") && t.startsWith("+"))
			{
				// +name content-type text: an attachment of the mail above
				Att a = new Att();
				a.name = w[0].substring(1);
				a.type = w[1];
				a.bytes = t.substring(t.indexOf(w[1]) + w[1].length() + 1).getBytes(StandardCharsets.UTF_8);
				attach(cur, a);
			}
			else if (line.startsWith(" "))
				put(cur, cls, t.substring(0, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
			else if (w[0].equals("user"))
			{
				User u = new User();
				u.name = w[1];
				u.pwd = w[2];
				u.email = w[3];
				u.display = w[4];
				for (String[] f : FOLDERS)
				{
					Folder fo = new Folder();
					fo.id = f[0];
					fo.name = f[1];
					fo.type = f[2];
					u.folders.put(fo.id, fo);
				}
				users.put(u.name, u);
			}
			else if (w[0].equals("folder")) // folder ID TYPE NAME: one more folder in each mailbox above
				for (User u : users.values())
				{
					Folder fo = new Folder();
					fo.id = w[1];
					fo.type = w[2];
					fo.name = t.split(" ", 4)[3];
					u.folders.put(fo.id, fo);
				}
			else if (w[0].equals("root"))
				roots.add(java.util.Base64.getDecoder().decode(w[1]));
			else if (w[0].equals("wipe"))
				users.get(w[1]).wipe = true;
			else if (w[0].equals("policy"))
				policy.add(Node.n(14, w[1], w[2]));
			else if (w[0].equals("item"))
			{
				Folder f = folder(users.get(w[1]), t.split(" ", 3)[2]);
				cls = f.cls();
				cur = new Node(0, "ApplicationData");
				add(f, cur);
			}
		}
		for (User u : users.values())
			for (Folder f : u.folders.values())
				for (Item i : f.items.values())
					if (i.data.get("Body/Data") != null && i.data.get("Body/EstimatedDataSize") == null)
						i.data.get("Body").add(Node.n(17, "EstimatedDataSize", "" + i.data.val("Body/Data").length()));
	}

	static Folder folder(User u, String name)
	{
		for (Folder f : u.folders.values())
			if (f.name.equals(name))
				return f;
		return null;
	}

	User user(String nameOrEmail)
	{
		String s = nameOrEmail.substring(nameOrEmail.indexOf('\\') + 1);
		for (User u : users.values())
			if (u.name.equalsIgnoreCase(s) || u.email.equalsIgnoreCase(s))
				return u;
		return null;
	}

	Item add(Folder f, Node data)
	{
		Item i = new Item();
		i.id = f.id + ":" + mNext++;
		i.data = data;
		f.items.put(i.id, i);
		return i;
	}

	/** Sets a "/" path under an item; a step ending in "+" starts a new element of that name. */
	static void put(Node item, String cls, String path, String value)
	{
		Node cur = item;
		for (String s : path.split("/"))
		{
			boolean fresh = s.endsWith("+");
			String name = fresh ? s.substring(0, s.length() - 1) : s;
			List<Node> l = cur.all(name);
			cur = !fresh && !l.isEmpty() ? l.get(l.size() - 1) : cur.add(new Node(page(cls, name), name));
		}
		cur.text = value;
	}

	static int page(String cls, String name)
	{
		if (BASE.contains(name))
			return 17;
		int[] pages = cls.equals("Email") ? new int[] { 2, 22, 9 } : cls.equals("Calendar") ? new int[] { 4 }
			: cls.equals("Contacts") ? new int[] { 1, 12 } : cls.equals("Tasks") ? new int[] { 9 } : new int[] { 23 };
		for (int p : pages)
			if (Node.token(p, name) >= 0)
				return p;
		throw new IllegalArgumentException("No " + cls + " field " + name);
	}

	void attach(Node mail, Att a)
	{
		String ref = "att" + mNext++;
		atts.put(ref, a);
		Node list = mail.get("Attachments");
		if (list == null)
			list = mail.add(new Node(17, "Attachments"));
		list.add(Node.n(17, "Attachment", Node.n(17, "DisplayName", a.name), Node.n(17, "FileReference", ref),
			Node.n(17, "Method", "1"), Node.n(17, "EstimatedDataSize", "" + a.bytes.length)));
	}

	/** What a device has not yet seen of a folder: {"Add"|"Change"|"Delete", ServerId}. */
	static List<String[]> pending(State st, Folder f)
	{
		List<String[]> l = new ArrayList<String[]>();
		for (Item i : f.items.values())
		{
			Integer v = st.known.get(i.id);
			if (v == null || v != i.ver)
				l.add(new String[] { v == null ? "Add" : "Change", i.id });
		}
		for (String id : st.known.keySet())
			if (!f.items.containsKey(id))
				l.add(new String[] { "Delete", id });
		return l;
	}

	static String now()
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt.format(new Date());
	}

	/**
	 * Sends a MIME message from a user: a copy to each local recipient's Inbox and, with saveInSent,
	 * one to the sender's Sent Items. original (Smart*) is quoted, and its attachments forwarded.
	 */
	void send(User from, byte[] mime, boolean saveInSent, Node original, boolean forward) throws Exception
	{
		Message m = new DefaultMessageBuilder().parseMessage(new ByteArrayInputStream(mime));
		Node mail = new Node(0, "ApplicationData");
		for (String h : new String[] { "To", "Cc", "From", "Reply-To" })
		{
			Field fld = m.getHeader().getField(h);
			if (fld != null)
				mail.add(Node.n(2, h.equals("Cc") ? "CC" : h.replace("-", ""), fld.getBody().trim()));
		}
		if (mail.get("From") == null)
			mail.add(Node.n(2, "From", "\"" + from.display + "\" <" + from.email + ">"));
		mail.add(Node.n(2, "Subject", m.getSubject() == null ? "" : m.getSubject()));
		mail.add(Node.n(2, "DateReceived", now()));
		mail.add(Node.n(2, "Importance", "1"));
		String smime = m.getMimeType().equals("multipart/signed") ? "IPM.Note.SMIME.MultipartSigned"
			: m.getMimeType().equals("application/pkcs7-mime") ? "IPM.Note.SMIME" : null;
		mail.add(Node.n(2, "MessageClass", smime == null ? "IPM.Note" : smime));
		List<Att> atts = new ArrayList<Att>();
		StringBuilder body = new StringBuilder();
		String[] type = { "1" };
		walk(m, body, type, atts);
		if (original != null)
		{
			body.append(type[0].equals("2") ? "<hr>" : "\r\n\r\n-----Original Message-----\r\n").append(original.val("Body/Data"));
			for (Node a : forward && original.get("Attachments") != null ? original.get("Attachments").kids : List.<Node>of())
				atts.add(this.atts.get(a.val("FileReference")));
		}
		mail.add(Node.n(17, "Body", Node.n(17, "Type", type[0]), Node.n(17, "EstimatedDataSize", "" + body.length()),
			Node.n(17, "Data", body.toString())));
		if (smime != null) // S/MIME mail keeps its whole MIME as a second body, of type 4
			mail.add(Node.n(17, "Body", Node.n(17, "Type", "4"), Node.n(17, "EstimatedDataSize", "" + mime.length),
				Node.n(17, "Data", new String(mime, StandardCharsets.UTF_8))));
		for (Att a : atts)
			attach(mail, a);
		List<String> rcpt = new ArrayList<String>();
		for (AddressList al : new AddressList[] { m.getTo(), m.getCc(), m.getBcc() })
			for (Mailbox mb : al == null ? List.<Mailbox>of() : al.flatten())
				rcpt.add(mb.getAddress());
		for (User u : users.values())
			if (rcpt.stream().anyMatch(u.email::equalsIgnoreCase))
				add(u.folders.get("1"), read(mail.copy(), "0"));
		if (saveInSent)
			add(from.folders.get("4"), read(mail, "1"));
	}

	private static Node read(Node mail, String read)
	{
		mail.add(Node.n(2, "Read", read));
		return mail;
	}

	// Takes the first unnamed text part as the body (type "1" plain, "2" HTML), named parts as attachments.
	private static void walk(Entity e, StringBuilder body, String[] type, List<Att> atts) throws Exception
	{
		if (e.isMultipart())
		{
			for (Entity p : ((Multipart) e.getBody()).getBodyParts())
				walk(p, body, type, atts);
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream in = ((SingleBody) e.getBody()).getInputStream())
		{
			in.transferTo(bos);
		}
		if (e.getFilename() == null && e.getMimeType().startsWith("text/"))
		{
			if (body.length() == 0)
			{
				body.append(new String(bos.toByteArray(), e.getCharset() == null ? "UTF-8" : e.getCharset()));
				type[0] = e.getMimeType().equals("text/html") ? "2" : "1";
			}
			return;
		}
		Att a = new Att();
		a.name = e.getFilename() == null ? "attachment" : e.getFilename();
		a.type = e.getMimeType();
		a.bytes = bos.toByteArray();
		atts.add(a);
	}
}
