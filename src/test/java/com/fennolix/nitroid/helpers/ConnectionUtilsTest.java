/*
 * Tests ConnectionUtils and MyTrustManagerFactory over real TLS on the loopback address. A local
 * HTTPS server with a self-signed certificate must be refused until trust is overridden. A
 * password-protected PKCS12 client certificate saved to the cache must then load and be offered by
 * the key manager. Both tests build their keys with selfSigned, so every run uses a fresh RSA key
 * pair.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilsTest
{
	// a PKCS12 store, password "pw", holding a new key under alias with a self-signed certificate for CN=cn
	static KeyStore selfSigned(String cn, String alias) throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		// Serial 1, valid from an hour ago to a day ahead, with the same name as issuer and
		// subject, signed with its own private key.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(now - 3600000), new Date(now + 86400000), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null) creates an empty store that entries can be added to.
		ks.load(null);
		ks.setKeyEntry(alias, kp.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
		return ks;
	}

	@Test
	public void unknownCertificateRefusedUnlessTrustOverridden() throws Exception
	{
		// The certificate's CN is the address the client connects to.
		KeyStore ks = selfSigned("127.0.0.1", "s");
		X509Certificate cert = (X509Certificate) ks.getCertificate("s");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents the self-signed certificate from ks.
		server.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port; the backlog is 5 and the socket is bound to
		// loopback only.
		final SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread()
		{
			public void run()
			{
				// Answers each connection with one fixed 200 response until the socket is closed.
				// Errors on a connection, the refused handshake among them, are caught so the loop
				// keeps accepting.
				while (!ss.isClosed())
				{
					try (SSLSocket s = (SSLSocket) ss.accept())
					{
						s.getInputStream().read(new byte[4096]);
						s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes());
					}
					catch (Exception ex)
					{
					}
				}
			}
		};
		// As a daemon thread it cannot keep the JVM running if the test ends before the socket is
		// closed.
		t.setDaemon(true);
		t.start();
		String url = "https://127.0.0.1:" + ss.getLocalPort() + "/";

		DefaultHttpClient hc = ConnectionUtils.initializeWebServiceConnection("u", "p", "W", "", "127.0.0.1", true);
		try
		{
			hc.execute(new HttpGet(url));
			fail("unknown certificate accepted");
		}
		catch (SSLException expected)
		{
		}
		// The refused chain is recorded, and its first entry is the server's certificate.
		assertEquals(cert, MyTrustManagerFactory.getLastCertChain()[0]);
		assertTrue(FakeX509TrustManager.certIsUntrusted("u", "p", "W", "", url));

		// mOverrideTrust is static, so it is set back to false after the request so that later
		// tests do not inherit it.
		ConnectionUtils.mOverrideTrust = true;
		hc = ConnectionUtils.initializeWebServiceConnection("u", "p", "W", "", "127.0.0.1", false);
		assertEquals(200, hc.execute(new HttpGet(url)).getStatusLine().getStatusCode());
		ConnectionUtils.mOverrideTrust = false;
		ss.close();
	}

	@Test
	public void passwordProtectedClientCertificateIsOffered() throws Exception
	{
		KeyStore ks = selfSigned("alice", "alice");
		X509Certificate cert = (X509Certificate) ks.getCertificate("alice");
		// The store is written to the app cache as a .pfx file with the same password.
		File pfx = new File(MainApp.Instance.getCacheDir(), "alice.pfx");
		try (FileOutputStream out = new FileOutputStream(pfx))
		{
			ks.store(out, "pw".toCharArray());
		}

		// loadClientCert returns the localized message that says the certificate loaded.
		assertEquals(MainApp.Instance.getString(R.string.client_certificate_loaded_), MyTrustManagerFactory.loadClientCert(pfx.getPath(), "pw"));
		assertNotNull(MyTrustManagerFactory.getKeyStore()); // loads it as a connection does
		X509KeyManager km = MyTrustManagerFactory.getKeyManagerFactory("127.0.0.1");
		// With no issuers and no socket given, the key manager must still choose the alias of the
		// loaded RSA key.
		String alias = km.chooseClientAlias(new String[] {"RSA"}, null, null);
		assertNotNull("no client certificate offered", alias);
		assertEquals(cert, km.getCertificateChain(alias)[0]);
	}
}
