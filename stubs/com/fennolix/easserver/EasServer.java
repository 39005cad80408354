// Stand-in for an Exchange ActiveSync server (HTTP and HTTPS, Basic auth, OPTIONS, both query forms, Autodiscover) for the app's tests and manual runs.
package com.fennolix.easserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class EasServer
{
	static final String[] COMMANDS = { "Sync", "SendMail", "SmartForward", "SmartReply", "GetAttachment", "GetHierarchy",
		"CreateCollection", "DeleteCollection", "MoveCollection", "FolderSync", "FolderCreate", "FolderDelete", "FolderUpdate",
		"MoveItems", "GetItemEstimate", "MeetingResponse", "Search", "Settings", "Ping", "ItemOperations", "Provision",
		"ResolveRecipients", "ValidateCert" };
	private static final String[] TAGS = { "AttachmentName", "CollectionId", "CollectionName", "ItemId", "LongId", "ParentId",
		"Occurrence", "SaveInSent", "User" };
	/** The TLS listener's certificate, as a trust store (JKS, no password needed): a run trusts it with -Djavax.net.ssl.trustStore=... */
	public static final String TRUST_STORE = "target/easserver-trust.jks";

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
		return start(port, -1, seedFile)[0];
	}

	/** The same, and with tlsPort >= 0 also over TLS (0: a free port) under a certificate made now and written to TRUST_STORE; returns both ports. */
	public static int[] start(int port, int tlsPort, String seedFile) throws Exception
	{
		EasServer eas = new EasServer(Paths.get(seedFile));
		HttpServer http = serve(eas, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		if (tlsPort < 0)
			return new int[] { http.getAddress().getPort() };
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		return new int[] { http.getAddress().getPort(), serve(eas, https).getAddress().getPort() };
	}

	private static HttpServer serve(EasServer eas, HttpServer http)
	{
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", eas::handle);
		http.start();
		return http;
	}

	// A key and a self-signed certificate for 127.0.0.1; the certificate also goes to TRUST_STORE
	private static SSLContext tls() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
			BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, kp.getPublic())
			.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		char[] pwd = "easserver".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry("easserver", cert);
		Files.createDirectories(Paths.get(TRUST_STORE).getParent());
		try (OutputStream out = Files.newOutputStream(Paths.get(TRUST_STORE)))
		{
			ks.store(out, pwd);
		}
		ks.setKeyEntry("easserver", kp.getPrivate(), pwd, new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pwd);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public static void main(String[] args) throws Exception
	{
		String seed = args.length > 1 ? args[1] : "stubs/com/fennolix/easserver/seed.txt";
		int[] ports = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : -1, seed);
		System.out.println("ActiveSync stand-in on http://127.0.0.1:" + ports[0] + "/Microsoft-Server-ActiveSync, users from " + seed);
		if (ports.length > 1)
			System.out.println("and on https://127.0.0.1:" + ports[1] + "/Microsoft-Server-ActiveSync, certificate in " + TRUST_STORE);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange x) throws IOException
	{
		try
		{
			// Any path that contains autodiscover gets the Autodiscover answer, whatever the
			// method. Exchange serves Autodiscover at /Autodiscover/Autodiscover.xml by POST, so
			// requests that Exchange would refuse are answered here.
			String path = x.getRequestURI().getPath().toLowerCase();
			// Only Basic credentials are read. A request with any other scheme, such as the NTLM,
			// Kerberos or OAuth that an Exchange server can be set up to accept, always gets 401
			// here.
			Store.User u = auth(x);
			if (u == null)
			{
				x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
				reply(x, 401, null, null);
			}
			else if (path.contains("autodiscover"))
				reply(x, 200, "text/xml; charset=utf-8", autodiscover(x).getBytes(StandardCharsets.UTF_8));
			else if (!path.endsWith("/microsoft-server-activesync") && !path.endsWith("/microsoft-activesync"))
				reply(x, 404, null, null);
			else if (x.getRequestMethod().equals("OPTIONS"))
			{
				// The list is fixed and stops at 14.1, while Exchange 2016 and later also offer
				// 16.0 and 16.1. A client of this stub never negotiates a 16.x version.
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
			// Here, a device without the current policy key always gets HTTP 449, at every
			// protocol version. Exchange answers HTTP 449 only up to 12.1. From 14.0 on, it puts a
			// status in the command's WBXML body instead, such as 142 for a device that is not
			// provisioned.
			if (!r.cmd.equals("Provision") && !r.cmd.equals("Order") && !mStore.policy.kids.isEmpty() && (r.dev.policyKey == null || !r.dev.policyKey.equals(r.policyKey)))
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

	private Store.User auth(HttpExchange x)
	{
		String header = x.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic "))
			return null;
		String s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		String at = ("@" + x.getRequestHeaders().getFirst("Host") + ":").toLowerCase(); // NAME@host:port holds a ':' itself
		int i = s.toLowerCase().indexOf(at);
		i = i < 0 ? s.indexOf(':') : i + at.length() - 1;
		Store.User u = i < 0 ? null : user(x, s.substring(0, i));
		return u != null && u.pwd.equals(s.substring(i + 1)) ? u : null;
	}

	// A user by name or address; NAME@<this server's host:port> is NAME's address too
	private Store.User user(HttpExchange x, String s)
	{
		String at = "@" + x.getRequestHeaders().getFirst("Host");
		synchronized (mStore)
		{
			return mStore.user(s.toLowerCase().endsWith(at.toLowerCase()) ? s.substring(0, s.length() - at.length()) : s);
		}
	}

	// The mobilesync answer for the address asked about, or the outlook one when that schema is asked for; an error for an unknown address
	private String autodiscover(HttpExchange x) throws IOException
	{
		String req = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<EMailAddress>(.*?)</EMailAddress>").matcher(req);
		Store.User u = m.find() ? user(x, m.group(1).trim()) : null;
		String host = x.getRequestHeaders().getFirst("Host");
		String url = (x instanceof HttpsExchange ? "https://" : "http://") + host + "/Microsoft-Server-ActiveSync";
		String user = u == null ? "" : "<User><DisplayName>" + u.display + "</DisplayName><EMailAddress>" + u.email + "</EMailAddress></User>";
		String error = "<Message>The email address can't be found.</Message>";
		String body = req.contains("/outlook/")
			? "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a\">" + user
				+ (u == null ? "<Error><ErrorCode>500</ErrorCode>" + error + "</Error>"
				: "<Account><AccountType>email</AccountType><Action>settings</Action><Protocol><Type>EXCH</Type><Server>" + host
				+ "</Server><ASUrl>" + url + "</ASUrl></Protocol></Account>") + "</Response>"
			: "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006\"><Culture>en:us</Culture>"
				+ user + (u == null ? "<Action><Error><Status>1</Status>" + error + "<DebugData>MailUser</DebugData></Error></Action>"
				: "<Action><Settings><Server><Type>MobileSync</Type><Url>" + url + "</Url><Name>" + url
				+ "</Name></Server></Settings></Action>") + "</Response>";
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
