/*
 * Proves that MyX509TrustManager refuses a server whose self-signed certificate it has not been
 * given. A TLS server socket on a free loopback port runs its side of the handshake on a
 * background thread. The client trusts only through that manager and must get
 * SSLHandshakeException.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.fail;

import android.app.Application;

import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyX509TrustManagerTest
{
	@Test
	public void unknownServerCertificateIsRefused() throws Exception
	{
		KeyStore ks = ConnectionUtilsTest.selfSigned("127.0.0.1", "server");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client connection.
		final SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread()
		{
			public void run()
			{
				// Errors on the server side are swallowed because its handshake is expected to
				// fail once the client aborts.
				try
				{
					SSLSocket s = (SSLSocket) ss.accept();
					s.startHandshake();
					s.close();
				}
				catch (Exception ex)
				{
				}
			}
		};
		t.start();

		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, new TrustManager[] { MyX509TrustManager.getInstance("127.0.0.1") }, null);
		SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort());
		try
		{
			s.startHandshake();
			fail("handshake with an unknown certificate succeeded");
		}
		catch (SSLHandshakeException expected)
		{
		}
		finally
		{
			s.close();
			ss.close();
			// Closing the server socket unblocks accept if the client never connected. The join is
			// bounded to five seconds so a stuck thread cannot hang the test.
			t.join(5000);
		}
	}
}
