/*
 * Assembles a DefaultHttpClient for one host in a fixed order. First come the HTTP parameters and
 * timeouts, then a trust manager for the host (optionally wrapped to record the server chain) and
 * any client key for it. After that come a TLS context, the http/https scheme registry and a
 * thread-safe connection manager, and finally the credentials. Any failure along the way is logged
 * and turns into null, so callers must check the result; releaseConnections shuts the manager down
 * afterwards.
 */
package com.fennolix.nitroid.helpers;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Builds the Apache HttpClient the providers use: credentials, timeouts and an https scheme whose
 * trust and client keys come from MyTrustManagerFactory.
 */
public class ConnectionUtils
{
	/**
	 * Used for both the connect timeout and the socket read timeout, in ms.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;

	// ms, 0 = default
	public static int mOverrideTimeout = 0;
	// true accepts any server certificate; off unless a caller turns it on
	public static boolean mOverrideTrust = false;

	public static DefaultHttpClient initializeWebServiceConnection(String user, String password, String clientName,
			String domain, String host, boolean bCertCapture)
	{
		// Redirects are followed by default.
		return initializeWebServiceConnection(user, password, clientName, domain, host, bCertCapture, true);
	}

	/**
	 * bCertCapture keeps the server's certificate chain in MyTrustManagerFactory.setLastCertChain;
	 * bFollowRedirects lets the client follow HTTP redirects itself. Returns null on failure.
	 */
	public static DefaultHttpClient initializeWebServiceConnection(String user, String password, String clientName,
			String domain, String host, boolean bCertCapture, boolean bFollowRedirects)
	{
		try
		{
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// A positive override replaces the 30 s default for every client built afterwards.
			int timeout = mOverrideTimeout > 0 ? mOverrideTimeout : DEFAULT_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
			// With false, the client returns 3xx responses to the caller instead of following
			// them.
			HttpClientParams.setRedirecting(params, bFollowRedirects);

			// Trust and key managers are looked up by the host name as getHostNameOnly returns it.
			String hostOnly = StoopidHelpers.getHostNameOnly(host);
			final X509TrustManager trust = mOverrideTrust ? new FakeX509TrustManager() : MyTrustManagerFactory.getFactory(hostOnly);
			// The chain is stored before the check runs, so it is kept even when the check throws.
			TrustManager tm = !bCertCapture ? trust : new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					trust.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					MyTrustManagerFactory.setLastCertChain(chain);
					trust.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return trust.getAcceptedIssuers();
				}
			};
			// null means no client certificate is offered.
			X509KeyManager km = MyTrustManagerFactory.getKeyManagerFactory(hostOnly);

			SSLContext ctx = SSLContext.getInstance("TLS");
			// A null SecureRandom lets the platform pick its default.
			ctx.init(km == null ? null : new KeyManager[] { km }, new TrustManager[] { tm }, null);
			SSLSocketFactory sslFactory = new SSLSocketFactory(ctx.getSocketFactory());
			// a certificate the user accepted for this host stands for the host name too
			if (mOverrideTrust || (host != null && FakeX509TrustManager.checkHostTrusted(host)))
				sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sslFactory, 443));

			// The thread-safe manager lets one client serve requests from several threads.
			DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
			if (user != null && user.length() > 0)
			{
				// An empty domain gives plain user and password credentials; a domain switches to
				// NT credentials that carry the client name. AuthScope.ANY offers them to every
				// host and realm.
				client.getCredentialsProvider().setCredentials(AuthScope.ANY, domain == null || domain.length() == 0
						? new UsernamePasswordCredentials(user, password)
						: new NTCredentials(user, password, clientName, domain));
			}
			return client;
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception initializing the connection", ex);
			return null;
		}
	}

	public static void releaseConnections(ClientConnectionManager cm)
	{
		// A null manager is ignored; shutdown closes all pooled connections.
		if (cm != null)
			cm.shutdown();
	}
}
