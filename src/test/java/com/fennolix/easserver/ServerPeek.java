/*
 * Helper that talks to a local sync server over HTTP as a new device on each call, named peek plus
 * a running counter, so no two calls share device state. Each call except order first provisions
 * through a two-step exchange to get a policy key, then posts a WBXML body built with Node.n.
 * folder runs two Sync rounds, starting from key 0, and flattens the added items into text lines.
 * send posts a MIME message with SendMail, and order posts a raw text line without a policy key.
 */
package com.fennolix.easserver;

import static com.fennolix.easserver.Node.n;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;

/** Test support: what a fresh device sees of a stand-in folder, one line per item. */
public class ServerPeek
{
	/**
	 * The counter is incremented before use, so the first device is peek1, and it keeps growing
	 * across every call in the run.
	 */
	private static int sDevice;

	/** Lines "Subject|read=R|flag=F|cat=C|verb=V|att=A|imp=I" of user's folder (ServerId "1" Inbox, "3" Deleted Items, "4" Sent Items). */
	public static String folder(int port, String user, String folderId) throws Exception
	{
		String dev = "peek" + ++sDevice, key = provision(port, user, dev);
		String syncKey = "0";
		StringBuilder sb = new StringBuilder();
		// The first round, with SyncKey 0, sets up the sync state. The second uses the key that
		// came back to fetch items, and items added in either round are appended.
		for (int i = 0; i < 2; i++)
		{
			Node col = n(0, "Collection", n(0, "SyncKey", syncKey), n(0, "CollectionId", folderId), n(0, "WindowSize", "100"));
			Node r = post(port, user, dev, "Sync", key, n(0, "Sync", n(0, "Collections", col)).wbxml()).get("Collections/Collection");
			syncKey = r.val("SyncKey");
			// A reply without Commands means no items, so an empty list stands in for the missing
			// node and the loop simply does not run.
			for (Node a : r.get("Commands") == null ? List.<Node>of() : r.get("Commands").all("Add"))
			{
				Node d = a.get("ApplicationData");
				// val walks slash-separated paths such as Flag/FlagStatus. A missing element gives
				// null, which StringBuilder appends as the text null, so every line keeps the same
				// seven fields.
				sb.append(d.val("Subject")).append("|read=").append(d.val("Read")).append("|flag=").append(d.val("Flag/FlagStatus"))
					.append("|cat=").append(d.val("Categories/Category")).append("|verb=").append(d.val("LastVerbExecuted"))
					.append("|att=").append(d.val("Attachments/Attachment/DisplayName")).append("|imp=").append(d.val("Importance")).append('\n');
			}
		}
		return sb.toString();
	}

	/** Sends a MIME message from user's mailbox (SendMail), as another device of the user would. */
	public static void send(int port, String user, String mime) throws Exception
	{
		String dev = "peek" + ++sDevice;
		Node m = n(21, "MIME");
		m.data = mime.getBytes();
		// The empty SaveInSentItems element asks for the sent message to be kept, and the MIME
		// text goes in as raw bytes on the MIME node.
		post(port, user, dev, "SendMail", provision(port, user, dev), n(21, "SendMail", n(21, "SaveInSentItems"), m).wbxml());
	}

	/** Gives the stand-in an administrator's order at run time, as its seed line (e.g. "wipe alice"), through user's mailbox. */
	public static void order(int port, String user, String line) throws Exception
	{
		post(port, user, "peek" + ++sDevice, "Order", null, line.getBytes());
	}

	private static String provision(int port, String user, String dev) throws Exception
	{
		Node pol = n(14, "Policy", n(14, "PolicyType", "MS-EAS-Provisioning-WBXML"));
		// The first Provision reply carries a temporary key. The same Policy node is then sent
		// again with that key and status 1, and the key in the second reply is the one later
		// commands send.
		Node p = post(port, user, dev, "Provision", null, n(14, "Provision", n(14, "Policies", pol)).wbxml());
		pol.kids.addAll(List.of(n(14, "PolicyKey", p.val("Policies/Policy/PolicyKey")), n(14, "Status", "1")));
		return post(port, user, dev, "Provision", null, n(14, "Provision", n(14, "Policies", pol)).wbxml()).val("Policies/Policy/PolicyKey");
	}

	private static Node post(int port, String user, String dev, String cmd, String key, byte[] body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/Microsoft-Server-ActiveSync?Cmd=" + cmd
			+ "&User=" + user + "&DeviceId=" + dev + "&DeviceType=Peek").openConnection();
		// The Basic password is always the user name followed by 123, so the server must accept
		// that pair for every user these tests use.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes()));
		c.setRequestProperty("MS-ASProtocolVersion", "14.1");
		if (key != null)
			c.setRequestProperty("X-MS-PolicyKey", key);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/vnd.ms-sync.wbxml");
		c.getOutputStream().write(body);
		byte[] b = c.getInputStream().readAllBytes();
		// An empty reply body gives null. Only folder reads from the result, while send and order
		// ignore it.
		return b.length == 0 ? null : Node.read(b);
	}
}
