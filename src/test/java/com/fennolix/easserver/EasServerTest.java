package com.fennolix.easserver;

import static com.fennolix.easserver.Node.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The stand-in needs no app; a plain Application keeps the test independent of MainApp.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasServerTest
{
	private int mPort;
	private int mStatus;
	private boolean mBase64;

	@Before
	public void setUp() throws Exception
	{
		mPort = EasServer.start(0, "stubs/com/fennolix/easserver/seed.txt");
	}

	@Test
	public void optionsFolderSyncAndSyncAnswerFromTheSeed() throws Exception
	{
		HttpURLConnection c = open("alice:alice123", "Provision", null);
		c.setRequestMethod("OPTIONS");
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getHeaderField("MS-ASProtocolVersions").contains("14.1"));
		assertTrue(c.getHeaderField("MS-ASProtocolCommands").contains("ResolveRecipients"));
		post("alice:wrong", "FolderSync", null, n(7, "FolderSync", n(7, "SyncKey", "0")));
		assertEquals(401, mStatus);
		post("alice:alice123", "FolderSync", null, n(7, "FolderSync", n(7, "SyncKey", "0")));
		assertEquals(449, mStatus);

		String key = provision("alice:alice123");
		Node fs = post("alice:alice123", "FolderSync", key, n(7, "FolderSync", n(7, "SyncKey", "0")));
		assertEquals("9", fs.val("Changes/Count"));
		Node inbox = fs.get("Changes").all("Add").get(0);
		assertEquals("Inbox", inbox.val("DisplayName"));
		assertEquals("2", inbox.val("Type"));

		Node first = sync("alice:alice123", key, "0", inbox.val("ServerId"));
		assertEquals("1", first.val("Status"));
		Node next = sync("alice:alice123", key, first.val("SyncKey"), inbox.val("ServerId"));
		List<Node> adds = next.get("Commands").all("Add");
		assertEquals(2, adds.size());
		assertNotNull(next.get("MoreAvailable"));
		assertEquals("Quarterly report", adds.get(0).val("ApplicationData/Subject"));
		assertEquals("report.csv", adds.get(0).val("ApplicationData/Attachments/Attachment/DisplayName"));
		assertEquals("Lunch on Friday?", adds.get(1).val("ApplicationData/Subject"));
		Node last = sync("alice:alice123", key, next.val("SyncKey"), inbox.val("ServerId"));
		assertEquals(1, last.get("Commands").all("Add").size());
		assertEquals(null, last.get("MoreAvailable"));
	}

	@Test
	public void sendMailLandsInTheOtherUsersInbox() throws Exception
	{
		String key = provision("alice:alice123");
		String mime = "From: Alice Adams <alice@example.com>\r\nTo: Bob Brown <bob@example.com>\r\nSubject: Slides\r\n"
			+ "Content-Type: text/plain; charset=UTF-8\r\n\r\nThe slides are ready.\r\n";
		Node send = n(21, "SendMail", n(21, "ClientId", "1"), new Node(21, "SaveInSentItems"), new Node(21, "MIME"));
		send.get("MIME").data = mime.getBytes(StandardCharsets.UTF_8);
		assertEquals(null, post("alice:alice123", "SendMail", key, send));
		assertEquals(200, mStatus);

		mBase64 = true;
		key = provision("bob:bob123");
		Node first = sync("bob:bob123", key, "0", "1");
		List<Node> adds = sync("bob:bob123", key, first.val("SyncKey"), "1").get("Commands").all("Add");
		assertEquals(2, adds.size());
		Node mail = adds.get(1).get("ApplicationData");
		assertEquals("Slides", mail.val("Subject"));
		assertEquals("0", mail.val("Read"));
		assertTrue(mail.val("Body/Data").startsWith("The slides are ready."));
		assertTrue(mail.val("From").contains("alice@example.com"));

		mBase64 = false;
		first = sync("alice:alice123", key = provision("alice:alice123"), "0", "4");
		adds = sync("alice:alice123", key, first.val("SyncKey"), "4").get("Commands").all("Add");
		assertEquals("Slides", adds.get(1).val("ApplicationData/Subject"));
	}

	private Node sync(String user, String key, String syncKey, String folder) throws Exception
	{
		Node col = n(0, "Collection", n(0, "SyncKey", syncKey), n(0, "CollectionId", folder), n(0, "WindowSize", "2"));
		return post(user, "Sync", key, n(0, "Sync", n(0, "Collections", col))).get("Collections/Collection");
	}

	private String provision(String user) throws Exception
	{
		Node pol = n(14, "Policy", n(14, "PolicyType", "MS-EAS-Provisioning-WBXML"));
		Node p = post(user, "Provision", null, n(14, "Provision", n(14, "Policies", pol)));
		assertEquals("1", p.val("Policies/Policy/Data/EASProvisionDoc/AllowCamera"));
		pol.kids.addAll(List.of(n(14, "PolicyKey", p.val("Policies/Policy/PolicyKey")), n(14, "Status", "1")));
		return post(user, "Provision", null, n(14, "Provision", n(14, "Policies", pol))).val("Policies/Policy/PolicyKey");
	}

	private HttpURLConnection open(String credentials, String cmd, String key) throws Exception
	{
		String query = "Cmd=" + cmd + "&User=x&DeviceId=dev1&DeviceType=Android";
		if (mBase64)
		{
			// MS-ASHTTP base64 form: version, command, locale, device id, policy key, device type
			ByteArrayOutputStream q = new ByteArrayOutputStream();
			q.write(new byte[] { (byte) 141, (byte) Arrays.asList(EasServer.COMMANDS).indexOf(cmd), 9, 4, 4 });
			q.write("dev2".getBytes());
			long k = key == null ? 0 : Long.parseLong(key);
			q.write(key == null ? new byte[] { 0 } : new byte[] { 4, (byte) k, (byte) (k >> 8), (byte) (k >> 16), (byte) (k >> 24) });
			q.write(new byte[] { 7, 'A', 'n', 'd', 'r', 'o', 'i', 'd' });
			query = Base64.getEncoder().encodeToString(q.toByteArray());
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mPort + "/Microsoft-Server-ActiveSync?" + query).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
		c.setRequestProperty("MS-ASProtocolVersion", "14.1");
		if (key != null)
			c.setRequestProperty("X-MS-PolicyKey", key);
		return c;
	}

	private Node post(String credentials, String cmd, String key, Node body) throws Exception
	{
		HttpURLConnection c = open(credentials, cmd, key);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/vnd.ms-sync.wbxml");
		c.getOutputStream().write(body.wbxml());
		mStatus = c.getResponseCode();
		if (mStatus != 200)
			return null;
		byte[] b = c.getInputStream().readAllBytes();
		return b.length == 0 ? null : Node.read(b);
	}
}
