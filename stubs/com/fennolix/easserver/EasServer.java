// Stand-in for an Exchange ActiveSync server (HTTP, Basic auth, OPTIONS, both query forms, Autodiscover) for the app's tests and manual runs.
package com.fennolix.easserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class EasServer
{
	static final String[] COMMANDS = { "Sync", "SendMail", "SmartForward", "SmartReply", "GetAttachment", "GetHierarchy",
		"CreateCollection", "DeleteCollection", "MoveCollection", "FolderSync", "FolderCreate", "FolderDelete", "FolderUpdate",
		"MoveItems", "GetItemEstimate", "MeetingResponse", "Search", "Settings", "Ping", "ItemOperations", "Provision",
		"ResolveRecipients", "ValidateCert" };
	private static final String[] TAGS = { "AttachmentName", "CollectionId", "CollectionName", "ItemId", "LongId", "ParentId",
		"Occurrence", "SaveInSent", "User" };

	/** One command as received. */
	static final class Req
	{
		Store.User user;
		Store.Device dev;
		String cmd, deviceId, policyKey, rawType;
		int version;
		final Map<String, String> params = new HashMap<String, String>();
		byte[] body, raw;
		Node doc;
		int status = 200;
	}

	private final Store mStore;
	private final Commands mCommands;

	private EasServer(Path seed) throws Exception
	{
		mStore = new Store(seed);
		mCommands = new Commands(mStore);
	}

	/** Serves the seed's mailboxes on 127.0.0.1 (port 0: a free one); returns the bound port. */
	public static int start(int port, String seedFile) throws Exception
	{
		EasServer eas = new EasServer(Paths.get(seedFile));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", eas::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception
	{
		String seed = args.length > 1 ? args[1] : "stubs/com/fennolix/easserver/seed.txt";
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, seed);
		System.out.println("ActiveSync stand-in on http://127.0.0.1:" + port + "/Microsoft-Server-ActiveSync, users from " + seed);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange x) throws IOException
	{
		try
		{
			String path = x.getRequestURI().getPath().toLowerCase();
			Store.User u = auth(x.getRequestHeaders().getFirst("Authorization"));
			if (u == null)
			{
				x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
				reply(x, 401, null, null);
			}
			else if (path.contains("autodiscover"))
				reply(x, 200, "text/xml; charset=utf-8", autodiscover(x, u).getBytes(StandardCharsets.UTF_8));
			else if (!path.endsWith("/microsoft-server-activesync") && !path.endsWith("/microsoft-activesync"))
				reply(x, 404, null, null);
			else if (x.getRequestMethod().equals("OPTIONS"))
			{
				x.getResponseHeaders().set("MS-ASProtocolVersions", "2.5,12.0,12.1,14.0,14.1");
				x.getResponseHeaders().set("MS-ASProtocolCommands", String.join(",", "Sync", "SendMail", "SmartForward",
					"SmartReply", "GetAttachment", "FolderSync", "MoveItems", "GetItemEstimate", "MeetingResponse", "Search",
					"Settings", "Ping", "ItemOperations", "Provision", "ResolveRecipients", "ValidateCert"));
				x.getResponseHeaders().set("Server", "EasServer");
				reply(x, 200, null, null);
			}
			else
				command(x, u);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply(x, 500, null, null);
		}
	}

	private void command(HttpExchange x, Store.User u) throws Exception
	{
		Req r = new Req();
		r.user = u;
		query(r, x.getRequestURI().getRawQuery());
		if (r.version == 0)
		{
			String v = x.getRequestHeaders().getFirst("MS-ASProtocolVersion");
			r.version = v == null ? 25 : (int) Math.round(Double.parseDouble(v) * 10);
		}
		if (r.policyKey == null)
			r.policyKey = x.getRequestHeaders().getFirst("X-MS-PolicyKey");
		try (InputStream in = x.getRequestBody())
		{
			r.body = in.readAllBytes();
		}
		if (r.body.length > 3 && r.body[0] == 3 && r.body[1] == 1 && r.body[2] == 0x6A)
			r.doc = Node.read(r.body);
		Node out;
		synchronized (mStore)
		{
			r.dev = mStore.devices.computeIfAbsent(u.name + "/" + r.deviceId, k -> new Store.Device());
			if (!r.cmd.equals("Provision") && !mStore.policy.kids.isEmpty() && (r.dev.policyKey == null || !r.dev.policyKey.equals(r.policyKey)))
			{
				reply(x, 449, null, null);
				return;
			}
			out = mCommands.run(r);
			mStore.notifyAll();
		}
		if (r.raw != null)
			reply(x, r.status, r.rawType, r.raw);
		else
			reply(x, r.status, "application/vnd.ms-sync.wbxml", out == null ? null : out.wbxml());
	}

	// Cmd=..&User=..&DeviceId=.. or the base64 form of MS-ASHTTP 2.2.1.1.1
	private static void query(Req r, String q) throws Exception
	{
		if (q.contains("Cmd="))
		{
			for (String kv : q.split("&"))
			{
				int i = kv.indexOf('=');
				r.params.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
			r.cmd = r.params.get("Cmd");
			r.deviceId = r.params.get("DeviceId");
			return;
		}
		byte[] b = Base64.getDecoder().decode(URLDecoder.decode(q.replace("+", "%2B"), "UTF-8"));
		r.version = b[0] & 0xFF;
		r.cmd = COMMANDS[b[1]];
		int i = 4, len = b[i++];
		r.deviceId = new String(b, i, len, StandardCharsets.UTF_8);
		i += len;
		len = b[i++];
		if (len == 4)
			r.policyKey = "" + ((b[i] & 0xFFL) | (b[i + 1] & 0xFFL) << 8 | (b[i + 2] & 0xFFL) << 16 | (b[i + 3] & 0xFFL) << 24);
		i += len;
		i += b[i] + 1; // DeviceType
		while (i < b.length)
		{
			int tag = b[i++];
			len = b[i++];
			r.params.put(TAGS[tag], tag == 7 ? ((b[i] & 1) != 0 ? "T" : "F") : new String(b, i, len, StandardCharsets.UTF_8));
			i += len;
		}
	}

	private Store.User auth(String header)
	{
		if (header == null || !header.startsWith("Basic "))
			return null;
		String s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int i = s.indexOf(':');
		synchronized (mStore)
		{
			Store.User u = i < 0 ? null : mStore.user(s.substring(0, i));
			return u != null && u.pwd.equals(s.substring(i + 1)) ? u : null;
		}
	}

	// The mobilesync answer, or the outlook one when that schema is asked for
	private static String autodiscover(HttpExchange x, Store.User u) throws IOException
	{
		String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String host = x.getRequestHeaders().getFirst("Host");
		String url = "http://" + host + "/Microsoft-Server-ActiveSync";
		String user = "<User><DisplayName>" + u.display + "</DisplayName><EMailAddress>" + u.email + "</EMailAddress></User>";
		String body = req.contains("/outlook/")
			? "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a\">" + user
				+ "<Account><AccountType>email</AccountType><Action>settings</Action><Protocol><Type>EXCH</Type><Server>" + host
				+ "</Server><ASUrl>" + url + "</ASUrl></Protocol></Account></Response>"
			: "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006\"><Culture>en:us</Culture>"
				+ user + "<Action><Settings><Server><Type>MobileSync</Type><Url>" + url + "</Url><Name>" + url
				+ "</Name></Server></Settings></Action></Response>";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
			+ body + "</Autodiscover>";
	}

	private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException
	{
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
			x.getResponseBody().write(body);
		x.close();
	}
}
