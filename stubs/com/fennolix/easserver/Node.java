// Stand-in for an Exchange ActiveSync server: one WBXML element, read and written with the app's codec.
package com.fennolix.easserver;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.wbxml.WBXMLPullParser;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

final class Node
{
	/**
	 * The null slots are pages 3 and 19, AirNotify and DocumentLibrary in MS-ASWBXML. A body that
	 * switches to either page fails in read with "Unknown token".
	 */
	private static final Class<?>[] PAGES = { CodePages.AirSync.class, CodePages.Contacts.class, CodePages.Email.class, null,
		CodePages.Calendar.class, CodePages.Move.class, CodePages.GetItemEstimate.class, CodePages.FolderHierarchy.class,
		CodePages.MeetingResponse.class, CodePages.Tasks.class, CodePages.ResolveRecipients.class, CodePages.ValidateCert.class,
		CodePages.Contacts2.class, CodePages.Ping.class, CodePages.Provision.class, CodePages.Search.class, CodePages.GAL.class,
		CodePages.AirSyncBase.class, CodePages.Settings.class, null, CodePages.ItemOperations.class, CodePages.ComposeMail.class,
		CodePages.Email2.class, CodePages.Notes.class, CodePages.RightsManagement.class };

	final int page;
	final String name;
	String text;
	byte[] data;
	final List<Node> kids = new ArrayList<Node>();

	Node(int page, String name)
	{
		this.page = page;
		this.name = name;
	}

	/** An element of the page with children (Nodes) or a text (String); nulls are left out. */
	static Node n(int page, String name, Object... content)
	{
		Node n = new Node(page, name);
		for (Object o : content)
			if (o instanceof Node)
				n.kids.add((Node) o);
			else if (o != null)
				n.text = o.toString();
		return n;
	}

	static Enum<?>[] names(int page)
	{
		return page < 0 || page >= PAGES.length || PAGES[page] == null ? null : (Enum<?>[]) PAGES[page].getEnumConstants();
	}

	/** The token of a name on a page, or -1. */
	static int token(int page, String name)
	{
		Enum<?>[] e = names(page);
		for (int i = 5; e != null && i < e.length; i++)
			if (e[i].name().equals(name))
				return i;
		return -1;
	}

	Node add(Node n)
	{
		kids.add(n);
		return n;
	}

	/** The first element down a "/" path, or null. */
	Node get(String path)
	{
		Node cur = this;
		for (String s : path.split("/"))
		{
			Node found = null;
			for (Node k : cur.kids)
				if (k.name.equals(s))
				{
					found = k;
					break;
				}
			if (found == null)
				return null;
			cur = found;
		}
		return cur;
	}

	String val(String path)
	{
		Node n = get(path);
		return n == null ? null : n.text != null ? n.text : n.data != null ? new String(n.data) : "";
	}

	List<Node> all(String name)
	{
		List<Node> l = new ArrayList<Node>();
		for (Node k : kids)
			if (k.name.equals(name))
				l.add(k);
		return l;
	}

	Node copy()
	{
		Node n = new Node(page, name);
		n.text = text;
		n.data = data;
		for (Node k : kids)
			n.kids.add(k.copy());
		return n;
	}

	/** Replaces the children of the same names by those of other (a Change). */
	void merge(Node other)
	{
		for (Node k : other.kids)
			kids.removeIf(x -> x.name.equals(k.name));
		for (Node k : other.kids)
			kids.add(k.copy());
	}

	String allText()
	{
		StringBuilder sb = new StringBuilder(text == null ? "" : text);
		for (Node k : kids)
			sb.append(' ').append(k.allText());
		return sb.toString();
	}

	static Node read(byte[] body) throws Exception
	{
		WBXMLPullParser p = new WBXMLPullParser();
		p.setInput(new ByteArrayInputStream(body), "UTF-8");
		for (int i = 0; i < 4; i++)
			p.next();
		Node root = new Node(-1, "#");
		Deque<Node> open = new ArrayDeque<Node>();
		open.push(root);
		int page = 0;
		// Of the WBXML global tokens, only SWITCH_PAGE, END, STR_I and OPAQUE are handled. ENTITY,
		// LITERAL, STR_T and the attribute bit, which WBXML defines, are taken as tag tokens or
		// rejected, unlike a full WBXML reader.
		for (int t; (t = p.next()) != -1;)
		{
			if (t == 0)
				page = p.next();
			else if (t == 1)
				open.pop();
			else if (t == 3)
				open.peek().text = p.nextText();
			else if (t == 0xC3)
			{
				int len = 0, c;
				do
				{
					c = p.next();
					len = (len << 7) | (c & 0x7F);
				} while ((c & 0x80) != 0);
				byte[] d = new byte[len];
				for (int i = 0; i < len; i++)
					d[i] = (byte) p.next();
				open.peek().data = d;
			}
			else
			{
				Enum<?>[] e = names(page);
				if (e == null || (t & 0x3F) >= e.length)
					throw new IOException("Unknown token " + t + " on page " + page);
				Node n = open.peek().add(new Node(page, e[t & 0x3F].name()));
				if ((t & 0x40) != 0)
					open.push(n);
			}
		}
		return root.kids.get(0);
	}

	byte[] wbxml() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		WBXMLSerializer s = new WBXMLSerializer();
		s.setOutput(bos, "UTF-8");
		s.startDocument(null, false);
		s.setCodePage((byte) page);
		write(s);
		s.endDocument();
		return bos.toByteArray();
	}

	private void write(WBXMLSerializer s) throws IOException
	{
		s.setCodePageIfChanged((byte) page);
		boolean content = text != null || data != null || !kids.isEmpty();
		s.startTag(token(page, name), content);
		if (text != null)
			s.text(text);
		if (data != null)
			s.blob(data);
		for (Node k : kids)
			k.write(s);
		if (content)
			s.endTag();
	}
}
