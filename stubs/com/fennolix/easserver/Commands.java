// Stand-in for an Exchange ActiveSync server: the commands, each answered from the Store.
package com.fennolix.easserver;

import static com.fennolix.easserver.Node.n;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

final class Commands
{
	private final Store mStore;
	private final Random mRandom = new Random();

	Commands(Store store)
	{
		mStore = store;
	}

	Node run(EasServer.Req r) throws Exception
	{
		if (r.user.wipe && !r.cmd.equals("Provision"))
			return reprovision(r);
		switch (r.cmd)
		{
			case "Provision": return provision(r);
			case "FolderSync": return folderSync(r);
			case "GetItemEstimate": return estimate(r);
			case "Sync": return r.doc == null ? null : sync(r);
			case "SendMail": case "SmartReply": case "SmartForward": return compose(r);
			case "GetAttachment": return attachment(r);
			case "MoveItems": return move(r);
			case "ItemOperations": return itemOperations(r);
			case "MeetingResponse": return meetingResponse(r);
			case "Search": return search(r);
			case "ResolveRecipients": return resolve(r);
			case "Settings": return settings(r);
			case "Ping": return ping(r);
			case "ValidateCert": return validateCert(r);
			case "Order": return order(r);
			default:
				r.status = 501;
				return null;
		}
	}

	// Without a key: the policy and a temporary key; acknowledged with it: the final key.
	private Node provision(EasServer.Req r)
	{
		Store.Device d = r.dev;
		if (r.doc.get("DeviceInformaton/Set") != null)
			d.info = r.doc.get("DeviceInformaton/Set");
		if (r.doc.get("RemoteWipe") != null)
		{
			r.user.wipe = false; // acknowledged: the order is done
			return n(14, "Provision", n(14, "Status", "1"), n(14, "RemoteWipe", n(14, "Status", "1")));
		}
		if (r.user.wipe)
			return n(14, "Provision", n(14, "Status", "1"), new Node(14, "RemoteWipe"));
		Node pol = r.doc.get("Policies/Policy");
		String type = pol.val("PolicyType"), ack = pol.val("PolicyKey");
		Node out = n(14, "Policy", n(14, "PolicyType", type));
		boolean wap = "MS-WAP-Provisioning-XML".equals(type);
		if (mStore.policy.kids.isEmpty() || !wap && !"MS-EAS-Provisioning-WBXML".equals(type))
			out.add(n(14, "Status", mStore.policy.kids.isEmpty() ? "2" : "3"));
		else if (ack == null)
		{
			d.tempKey = "" + (1 + mRandom.nextInt(Integer.MAX_VALUE - 1));
			out.kids.addAll(List.of(n(14, "Status", "1"), n(14, "PolicyKey", d.tempKey), n(14, "Data", wap ? wap() : mStore.policy.copy())));
		}
		else if (ack.equals(d.tempKey))
		{
			d.policyKey = "" + (1 + mRandom.nextInt(Integer.MAX_VALUE - 1));
			d.tempKey = null;
			out.kids.addAll(List.of(n(14, "Status", "1"), n(14, "PolicyKey", d.policyKey)));
		}
		else
			out.add(n(14, "Status", "5"));
		return n(14, "Provision", n(14, "Status", "1"), n(14, "Policies", out));
	}

	// A wipe order stands: the device is to provision again, by status 140 in the command's answer (14.x) or HTTP 449
	private static Node reprovision(EasServer.Req r)
	{
		for (int p = 0; r.version >= 140 && p < 25; p++)
			if (Node.token(p, r.cmd) >= 0 && Node.token(p, "Status") >= 0)
				return n(p, r.cmd, n(p, "Status", "140"));
		r.status = 449;
		return null;
	}

	// An administrator's order at run time: a seed line (wipe USER) as the body
	private Node order(EasServer.Req r)
	{
		String[] w = new String(r.body, StandardCharsets.UTF_8).trim().split(" ");
		if (w[0].equals("wipe") && mStore.users.containsKey(w[1]))
			mStore.users.get(w[1]).wipe = true;
		else
			r.status = 400;
		return null;
	}

	// The policy as 2.5's provisioning XML
	private String wap()
	{
		Node p = mStore.policy;
		StringBuilder sb = new StringBuilder("<wap-provisioningdoc><characteristic type=\"SecurityPolicy\">");
		String[][] parms = { { "4131", "1".equals(p.val("DevicePasswordEnabled")) ? "0" : "1" },
			{ "PasswordComplexity", "1".equals(p.val("AlphanumericDevicePasswordRequired")) ? "0" : "2" },
			{ "MinimumPasswordLength", p.val("MinDevicePasswordLength") }, { "DeviceWipeThreshold", p.val("MaxDevicePasswordFailedAttempts") },
			{ "AEFrequencyValue", p.val("MaxInactivityTimeDeviceLock") == null ? null : "" + Integer.parseInt(p.val("MaxInactivityTimeDeviceLock")) / 60 } };
		for (String[] parm : parms)
			if (parm[1] != null)
				sb.append("<parm name=\"").append(parm[0]).append("\" value=\"").append(parm[1]).append("\"/>");
		return sb.append("</characteristic></wap-provisioningdoc>").toString();
	}

	private Node folderSync(EasServer.Req r)
	{
		String key = r.doc.val("SyncKey");
		Store.Device d = r.dev;
		if (!"0".equals(key) && !key.equals("" + d.folderKey))
			return n(7, "FolderSync", n(7, "Status", "9"));
		if ("0".equals(key))
			d.folders.clear();
		Node changes = new Node(7, "Changes");
		for (Store.Folder f : r.user.folders.values())
			if (!d.folders.contains(f.id))
			{
				changes.add(n(7, "Add", n(7, "ServerId", f.id), n(7, "ParentId", "0"), n(7, "DisplayName", f.name), n(7, "Type", f.type)));
				d.folders.add(f.id);
			}
		for (String id : new ArrayList<String>(d.folders))
			if (!r.user.folders.containsKey(id))
			{
				changes.add(n(7, "Delete", n(7, "ServerId", id)));
				d.folders.remove(id);
			}
		changes.kids.add(0, n(7, "Count", "" + changes.kids.size()));
		return n(7, "FolderSync", n(7, "Status", "1"), n(7, "SyncKey", "" + ++d.folderKey), changes);
	}

	private Node estimate(EasServer.Req r)
	{
		Node out = new Node(6, "GetItemEstimate");
		for (Node c : r.doc.get("Collections").all("Collection"))
		{
			String id = c.val("CollectionId"), key = c.val("SyncKey");
			Store.Folder f = r.user.folders.get(id);
			Store.State st = r.dev.states.get(id);
			int count = f == null ? 0 : "0".equals(key) || st == null ? f.items.size() : Store.pending(st, f).size();
			out.add(n(6, "Response", n(6, "Status", f == null ? "2" : "1"),
				n(6, "Collection", n(6, "CollectionId", id), n(6, "Estimate", "" + count))));
		}
		return out;
	}

	private Node sync(EasServer.Req r)
	{
		Node cols = new Node(0, "Collections");
		String topWindow = r.doc.val("WindowSize");
		for (Node c : r.doc.get("Collections").all("Collection"))
		{
			String id = c.val("CollectionId"), key = c.val("SyncKey");
			Store.Folder f = r.user.folders.get(id);
			Store.State st = r.dev.states.get(id);
			Node oc = cols.add(new Node(0, "Collection"));
			if (c.get("Class") != null)
				oc.add(n(0, "Class", f == null ? c.val("Class") : f.cls()));
			if ("0".equals(key) && f != null)
				r.dev.states.put(id, st = new Store.State());
			else if (f == null || st == null || !key.equals("" + st.key))
			{
				oc.kids.addAll(List.of(n(0, "SyncKey", "0"), n(0, "CollectionId", id), n(0, "Status", f == null ? "8" : "3")));
				continue;
			}
			oc.kids.addAll(List.of(n(0, "SyncKey", "" + ++st.key), n(0, "CollectionId", id), n(0, "Status", "1")));
			if ("0".equals(key))
				continue;
			Node responses = new Node(0, "Responses");
			Node options = c.get("Options") == null ? new Node(0, "Options") : c.get("Options");
			for (Node k : c.get("Commands") == null ? List.<Node>of() : c.get("Commands").kids)
				clientChange(r, f, st, c, k, responses, options);
			String window = c.val("WindowSize") != null ? c.val("WindowSize") : topWindow;
			int max = window == null ? 100 : Integer.parseInt(window);
			List<String[]> pending = Store.pending(st, f);
			Node commands = new Node(0, "Commands");
			for (String[] p : pending.subList(0, Math.min(max, pending.size())))
			{
				Store.Item it = f.items.get(p[1]);
				if (it == null)
					st.known.remove(p[1]);
				else
					st.known.put(it.id, it.ver);
				commands.add(n(0, p[0], n(0, "ServerId", p[1]), it == null ? null : shape(it.data, f.cls(), p[0], options)));
			}
			if (pending.size() > max)
				oc.add(new Node(0, "MoreAvailable"));
			if (!commands.kids.isEmpty())
				oc.add(commands);
			if (!responses.kids.isEmpty())
				oc.add(responses);
		}
		return n(0, "Sync", cols);
	}

	// Applies one Add, Change, Delete or Fetch from the client.
	private void clientChange(EasServer.Req r, Store.Folder f, Store.State st, Node c, Node k, Node responses, Node options)
	{
		String sid = k.val("ServerId");
		Store.Item it = sid == null ? null : f.items.get(sid);
		Node data = k.get("ApplicationData");
		switch (k.name)
		{
			case "Add":
				it = mStore.add(f, data.copy());
				st.known.put(it.id, it.ver);
				responses.add(n(0, "Add", k.get("Class"), n(0, "ClientId", k.val("ClientId")), n(0, "ServerId", it.id), n(0, "Status", "1")));
				break;
			case "Change":
				if (it == null)
					responses.add(n(0, "Change", n(0, "ServerId", sid), n(0, "Status", "8")));
				else
				{
					if (f.cls().equals("Email"))
						it.data.merge(data);
					else
						it.data = data.copy();
					st.known.put(sid, ++it.ver);
				}
				break;
			case "Delete":
				st.known.remove(sid);
				if (it == null)
					responses.add(n(0, "Delete", n(0, "ServerId", sid), n(0, "Status", "8")));
				else
				{
					f.items.remove(sid);
					if (c.get("DeletesAsMoves") != null && f.cls().equals("Email") && !f.type.equals("4"))
						mStore.add(r.user.folders.get("3"), it.data);
				}
				break;
			case "Fetch":
				responses.add(n(0, "Fetch", n(0, "ServerId", sid), n(0, "Status", it == null ? "8" : "1"),
					it == null ? null : shape(it.data, f.cls(), "Fetch", options)));
				break;
		}
	}

	/** An item as sent: mail changes carry only their flags; bodies cut to the asked TruncationSize. */
	private static Node shape(Node data, String cls, String kind, Node options)
	{
		Node out = data.copy();
		if (cls.equals("Email") && kind.equals("Change"))
			out.kids.removeIf(k -> !List.of("Read", "Flag", "Categories", "LastVerbExecuted", "LastVerbExecutionTime").contains(k.name));
		Node name = out.get("Organizer_Name"), email = out.get("Organizer_Email");
		if (name != null && email != null) // as Exchange: the organizer's name before the address
		{
			out.kids.remove(name);
			out.kids.add(out.kids.indexOf(email), name);
		}
		// S/MIME mail's second body (its MIME, type 4) instead of the first when MIMESupport and a type 4 preference ask for it
		Node mime = null;
		for (Node p : options.all("BodyPreference"))
			if ("4".equals(p.val("Type")) && List.of("1", "2").contains(options.val("MIMESupport")))
				mime = p;
		List<Node> bodies = out.all("Body");
		if (bodies.size() > 1)
			out.kids.remove(bodies.get(mime == null ? 1 : 0));
		String size = bodies.size() > 1 && mime != null ? mime.val("TruncationSize") : options.val("BodyPreference/TruncationSize");
		Node body = out.get("Body");
		if (size != null && body != null && body.get("Data") != null && body.val("Data").length() > Integer.parseInt(size))
		{
			body.get("Data").text = body.val("Data").substring(0, Integer.parseInt(size));
			body.kids.removeIf(k -> k.name.equals("Truncated"));
			body.add(n(17, "Truncated", "1"));
		}
		return out;
	}

	private Store.Item find(Store.User u, String folder, String id)
	{
		for (Store.Folder f : u.folders.values())
			if ((folder == null || f.id.equals(folder)) && id != null && f.items.containsKey(id))
				return f.items.get(id);
		return null;
	}

	// SendMail, SmartReply, SmartForward: ComposeMail (14.x) or raw MIME with the query's options (12.x).
	private Node compose(EasServer.Req r) throws Exception
	{
		byte[] mime = r.body;
		boolean save = "T".equals(r.params.get("SaveInSent"));
		String folder = r.params.get("CollectionId"), item = r.params.get("ItemId");
		if (r.doc != null)
		{
			mime = r.doc.get("MIME").data;
			save = r.doc.get("SaveInSentItems") != null;
			Node src = r.doc.get("Source");
			folder = src == null ? null : src.val("FolderId");
			item = src == null ? null : src.val("LongId") != null ? src.val("LongId") : src.val("ItemId");
		}
		Store.Item orig = r.cmd.equals("SendMail") ? null : find(r.user, folder, item);
		if (!r.cmd.equals("SendMail") && orig == null)
		{
			r.status = r.doc == null ? 500 : 200;
			return r.doc == null ? null : n(21, r.cmd, n(21, "Status", "150"));
		}
		mStore.send(r.user, mime, save, orig == null ? null : orig.data, r.cmd.equals("SmartForward"));
		if (orig != null)
		{
			orig.data.kids.removeIf(k -> k.name.startsWith("LastVerbExecut"));
			orig.data.add(n(22, "LastVerbExecuted", r.cmd.equals("SmartReply") ? "1" : "3"));
			orig.data.add(n(22, "LastVerbExecutionTime", Store.now()));
			orig.ver++;
		}
		return null;
	}

	private Node attachment(EasServer.Req r)
	{
		Store.Att a = mStore.atts.get(r.params.get("AttachmentName"));
		if (a == null)
			r.status = 500;
		else
		{
			r.raw = a.bytes;
			r.rawType = a.type;
		}
		return null;
	}

	private Node move(EasServer.Req r)
	{
		Node out = new Node(5, "MoveItems");
		for (Node m : r.doc.all("Move"))
		{
			String sid = m.val("SrcMsgId");
			Store.Folder src = r.user.folders.get(m.val("SrcFldId")), dst = r.user.folders.get(m.val("DstFldId"));
			Store.Item it = src == null ? null : src.items.get(sid);
			Node res = out.add(n(5, "Response", n(5, "SrcMsgId", sid)));
			if (it == null || dst == null || src == dst)
				res.add(n(5, "Status", it == null ? "1" : dst == null ? "2" : "4"));
			else
			{
				src.items.remove(sid);
				res.kids.addAll(List.of(n(5, "Status", "3"), n(5, "DstMsgId", mStore.add(dst, it.data).id)));
			}
		}
		return out;
	}

	// Fetch by FileReference (attachment), LongId (search result) or CollectionId + ServerId.
	private Node itemOperations(EasServer.Req r)
	{
		Node response = new Node(20, "Response");
		for (Node f : r.doc.all("Fetch"))
		{
			Node res = response.add(new Node(20, "Fetch"));
			String ref = f.val("FileReference"), sid = f.val("ServerId");
			if (ref != null)
			{
				Store.Att a = mStore.atts.get(ref);
				res.kids.addAll(List.of(n(20, "Status", a == null ? "6" : "1"), n(17, "FileReference", ref)));
				if (a != null)
					res.add(n(20, "Properties", n(17, "ContentType", a.type), n(20, "Data", Base64.getEncoder().encodeToString(a.bytes))));
				continue;
			}
			Store.Item it = find(r.user, sid == null ? null : f.val("CollectionId"), sid == null ? f.val("LongId") : sid);
			res.add(n(20, "Status", it == null ? "6" : "1"));
			res.kids.addAll(sid == null ? List.of(n(15, "LongId", f.val("LongId")))
				: List.of(n(0, "CollectionId", f.val("CollectionId")), n(0, "ServerId", sid)));
			if (it != null)
			{
				String cls = r.user.folders.get(it.id.split(":")[0]).cls();
				Node opts = f.get("Options") == null ? new Node(20, "Options") : f.get("Options");
				res.add(n(0, "Class", cls));
				res.add(n(20, "Properties", shape(it.data, cls, "Fetch", opts).kids.toArray()));
			}
		}
		return n(20, "ItemOperations", n(20, "Status", "1"), response);
	}

	// Accept (1) or tentative (2) puts the meeting in the calendar, decline (3) takes it out; the request leaves the Inbox.
	private Node meetingResponse(EasServer.Req r)
	{
		Node out = new Node(8, "MeetingResponse");
		Store.Folder cal = r.user.folders.get("7");
		for (Node q : r.doc.all("Request"))
		{
			String rid = q.val("RequestId");
			Store.Folder f = r.user.folders.get(q.val("CollectionId"));
			Store.Item mail = f == null ? null : f.items.get(rid);
			Node mr = mail == null ? null : mail.data.get("MeetingRequest");
			Node res = out.add(n(8, "Result", n(8, "RequestId", rid), n(8, "Status", mr == null ? "2" : "1")));
			if (mr == null)
				continue;
			Store.Item ev = null;
			for (Store.Item e : cal.items.values())
				if (mr.val("GlobalObjId").equals(e.data.val("UID")))
					ev = e;
			if ("3".equals(q.val("UserResponse")))
			{
				if (ev != null)
					cal.items.remove(ev.id);
			}
			else
			{
				if (ev == null)
				{
					Node e = new Node(0, "ApplicationData");
					e.kids.addAll(List.of(n(4, "Subject", mail.data.val("Subject")), n(4, "StartTime", compact(mr.val("StartTime"))),
						n(4, "EndTime", compact(mr.val("EndTime"))), n(4, "Location", mr.val("Location")), n(4, "UID", mr.val("GlobalObjId")),
						n(4, "Organizer_Email", mr.val("Organizer")), n(4, "MeetingStatus", "3")));
					ev = mStore.add(cal, e);
				}
				ev.data.kids.removeIf(k -> k.name.equals("BusyStatus"));
				ev.data.add(n(4, "BusyStatus", "1".equals(q.val("UserResponse")) ? "2" : "1"));
				ev.ver++;
				res.add(n(8, "CalendarId", ev.id));
			}
			f.items.remove(rid);
		}
		return out;
	}

	private static String compact(String date)
	{
		return date == null ? null : date.replaceAll("[-:]|\\.\\d+", "");
	}

	// GAL over the users; Mailbox over the mail folders (FreeText, CollectionId, DateReceived after).
	private Node search(EasServer.Req r)
	{
		Node store = r.doc.get("Store");
		String[] range = (store.val("Options/Range") == null ? "0-99" : store.val("Options/Range")).split("-");
		List<Node> found = new ArrayList<Node>();
		if ("GAL".equalsIgnoreCase(store.val("Name")))
		{
			String q = store.val("Query").toLowerCase();
			for (Store.User u : mStore.users.values())
				if ((" " + u.display + " " + u.email + " " + u.name).toLowerCase().contains(" " + q))
				{
					String[] names = u.display.split(" ", 2);
					found.add(n(15, "Result", n(15, "Properties", n(16, "DisplayName", u.display), n(16, "Alias", u.name),
						n(16, "FirstName", names[0]), n(16, "LastName", names.length > 1 ? names[1] : ""), n(16, "EmailAddress", u.email))));
				}
		}
		else
		{
			Node and = store.get("Query/And");
			String col = and.val("CollectionId"), text = and.val("FreeText").toLowerCase(), after = and.val("GreaterThan/Value");
			for (Store.Folder f : r.user.folders.values())
				if (f.cls().equals("Email") && (col == null || col.equals(f.id)))
					for (Store.Item it : f.items.values())
						if (it.data.allText().toLowerCase().contains(text) && (after == null || it.data.val("DateReceived").compareTo(after) > 0))
							found.add(n(15, "Result", n(0, "Class", "Email"), n(15, "LongId", it.id), n(0, "CollectionId", f.id),
								n(15, "Properties", shape(it.data, "Email", "Fetch", store.get("Options") == null ? new Node(15, "Options") : store.get("Options")).kids.toArray())));
		}
		int lo = Integer.parseInt(range[0]), hi = Math.min(Integer.parseInt(range[1]) + 1, found.size());
		Node res = n(15, "Store", n(15, "Status", "1"));
		res.kids.addAll(found.subList(Math.min(lo, hi), hi));
		if (hi > lo)
			res.add(n(15, "Range", lo + "-" + (hi - 1)));
		res.add(n(15, "Total", "" + found.size()));
		return n(15, "Search", n(15, "Status", "1"), n(15, "Response", res));
	}

	// Users by address or name; free/busy in 30-minute slots from their calendars.
	private Node resolve(EasServer.Req r) throws Exception
	{
		Node out = n(10, "ResolveRecipients", n(10, "Status", "1"));
		Node av = r.doc.get("Options/Availability");
		for (Node to : r.doc.all("To"))
		{
			List<Store.User> match = new ArrayList<Store.User>();
			for (Store.User u : mStore.users.values())
				if (u.email.equalsIgnoreCase(to.text) || u.display.toLowerCase().contains(to.text.toLowerCase()))
					match.add(u);
			Node resp = out.add(n(10, "Response", n(10, "To", to.text), n(10, "Status", match.isEmpty() ? "4" : "1")));
			if (!match.isEmpty())
				resp.add(n(10, "RecipientCount", "" + match.size()));
			for (Store.User u : match)
			{
				Node rc = resp.add(n(10, "Recipient", n(10, "Type", "1"), n(10, "DisplayName", u.display), n(10, "EmailAddress", u.email)));
				if (av != null)
					rc.add(n(10, "Availability", n(10, "Status", "1"), n(10, "MergedFreeBusy", freeBusy(u, av.val("StartTime"), av.val("EndTime")))));
				if (r.doc.get("Options/CertificateRetrieval") != null)
					rc.add(n(10, "Certificates", n(10, "Status", "7"), n(10, "CertificateCount", "0")));
			}
		}
		return out;
	}

	private static String freeBusy(Store.User u, String start, String end) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (long t = time(start); t < time(end); t += 1800000L)
		{
			char c = '0';
			for (Store.Item e : u.folders.get("7").items.values())
				if (time(e.data.val("StartTime")) < t + 1800000L && time(e.data.val("EndTime")) > t)
				{
					String b = e.data.val("BusyStatus") == null ? "2" : e.data.val("BusyStatus");
					c = (char) Math.max(c, b.charAt(0));
				}
			sb.append(c);
		}
		return sb.toString();
	}

	// Either date form (2026-12-15T10:00:00.000Z or 20261215T100000Z), UTC
	private static long time(String s) throws Exception
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt.parse(s.replaceAll("\\D", "").substring(0, 14)).getTime();
	}

	private Node settings(EasServer.Req r)
	{
		Node out = n(18, "Settings", n(18, "Status", "1"));
		for (Node k : r.doc.kids)
		{
			Node res = out.add(n(18, k.name, n(18, "Status", "1")));
			if (k.name.equals("Oof") && k.get("Get") != null)
			{
				Node get = res.add(new Node(18, "Get"));
				for (Node o : r.user.oof)
					get.add(o.copy());
			}
			else if (k.name.equals("Oof") && k.get("Set") != null)
				r.user.oof = k.get("Set").copy().kids;
			else if (k.name.equals("DeviceInformaton"))
				r.dev.info = k.get("Set");
			else if (k.name.equals("DevicePassword"))
				r.dev.recovery = k.val("Set/Password");
			else if (k.name.equals("UserInformation"))
				res.add(n(18, "Get", n(18, "EmailAddresses", n(18, "SmtpAddress", r.user.email))));
			else if (k.name.equals("RightsManagementInformation"))
				res.add(n(18, "Get", new Node(24, "RightsManagementTemplates")));
		}
		return out;
	}

	// Holds until a watched folder has changes this device has not synced, or the heartbeat ends.
	private Node ping(EasServer.Req r) throws Exception
	{
		Store.Device d = r.dev;
		if (r.doc != null)
		{
			if (r.doc.val("HeartbeatInterval") != null)
				d.heartbeat = Integer.parseInt(r.doc.val("HeartbeatInterval"));
			if (r.doc.get("Folders") != null)
			{
				d.ping = new ArrayList<String>();
				for (Node f : r.doc.get("Folders").all("Folder"))
					d.ping.add(f.val("Id"));
			}
		}
		// Any heartbeat from 1 to 3540 seconds is accepted here; Exchange also refuses intervals
		// below its minimum, 60 seconds by default, with status 5 and that minimum, so a short
		// heartbeat that passes this stub would not pass a real server.
		if (d.ping.isEmpty() || d.heartbeat < 1)
			return n(13, "Ping", n(13, "Status", "3"));
		if (d.heartbeat > 3540)
			return n(13, "Ping", n(13, "Status", "5"), n(13, "HeartbeatInterval", "3540"));
		long end = System.currentTimeMillis() + d.heartbeat * 1000L;
		while (true)
		{
			Node changed = new Node(13, "Folders");
			for (String id : d.ping)
			{
				Store.Folder f = r.user.folders.get(id);
				Store.State st = d.states.get(id);
				if (f != null && st != null && !Store.pending(st, f).isEmpty())
					changed.add(n(13, "Folder", id));
			}
			long left = end - System.currentTimeMillis();
			if (!changed.kids.isEmpty() || left <= 0)
				return n(13, "Ping", n(13, "Status", changed.kids.isEmpty() ? "1" : "2"), changed.kids.isEmpty() ? null : changed);
			mStore.wait(left);
		}
	}

	private Node validateCert(EasServer.Req r) throws Exception
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<X509Certificate> pool = new ArrayList<X509Certificate>(), roots = new ArrayList<X509Certificate>();
		for (Node c : r.doc.get("CertificateChain") == null ? List.<Node>of() : r.doc.get("CertificateChain").all("Certificate"))
			pool.add(cert(cf, Base64.getMimeDecoder().decode(c.text)));
		for (byte[] b : mStore.roots)
			roots.add(cert(cf, b));
		pool.addAll(roots);
		Node out = n(11, "ValidateCert", n(11, "Status", "1"));
		for (Node c : r.doc.get("Certificates").all("Certificate"))
		{
			String status;
			try
			{
				status = check(cert(cf, Base64.getMimeDecoder().decode(c.text)), pool, roots);
			}
			catch (Exception e)
			{
				status = "17";
			}
			out.add(n(11, "Certificate", n(11, "Status", status)));
		}
		return out;
	}

	private static X509Certificate cert(CertificateFactory cf, byte[] der) throws Exception
	{
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
	}

	// 1 valid, 3 bad signature, 4 untrusted root, 5 broken chain, 7 expired (17 unreadable)
	private static String check(X509Certificate c, List<X509Certificate> pool, List<X509Certificate> roots)
	{
		for (int depth = 0; depth < 10; depth++)
		{
			try
			{
				c.checkValidity();
			}
			catch (Exception e)
			{
				return "7";
			}
			if (roots.contains(c))
				return "1";
			X509Certificate issuer = c.getIssuerX500Principal().equals(c.getSubjectX500Principal()) ? c : null;
			for (X509Certificate p : pool)
				if (p.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
					issuer = p;
			if (issuer == null)
				return "5";
			try
			{
				c.verify(issuer.getPublicKey());
			}
			catch (Exception e)
			{
				return "3";
			}
			if (issuer.equals(c))
				return "4";
			c = issuer;
		}
		return "5";
	}
}
