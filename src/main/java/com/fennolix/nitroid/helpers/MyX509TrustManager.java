/*
 * Checks server certificates first with the platform's default trust manager. Only if that check
 * fails, it accepts a chain whose leaf certificate matches byte for byte the one saved in a file
 * for this host. The platform trust manager is built once, on first need, and shared by all
 * instances under a class-level lock. Client checks and the accepted-issuer list go only to the
 * platform manager.
 */
package com.fennolix.nitroid.helpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for one server: certificates the system trusts, and the certificate the user accepted for
 * this host (saved by FakeX509TrustManager.saveHostCertificate). Everything else is refused.
 */
public class MyX509TrustManager implements X509TrustManager
{
	/**
	 * Shared by all instances and created on first use inside getSystem.
	 */
	private static X509TrustManager mSystem = null;

	private final String mHost;

	private MyX509TrustManager(String host)
	{
		mHost = host;
	}

	public static X509TrustManager getInstance(String host)
	{
		return new MyX509TrustManager(host);
	}

	private static synchronized X509TrustManager getSystem() throws CertificateException
	{
		if (mSystem == null)
		{
			try
			{
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				// When the factory returns more than one X509TrustManager, the last one found is
				// kept.
				for (TrustManager tm : tmf.getTrustManagers())
				{
					if (tm instanceof X509TrustManager)
						mSystem = (X509TrustManager) tm;
				}
			}
			catch (GeneralSecurityException ex)
			{
				throw new CertificateException("No system trust manager", ex);
			}
			if (mSystem == null)
				throw new CertificateException("No system trust manager");
		}
		return mSystem;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		getSystem().checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			getSystem().checkServerTrusted(chain, authType);
		}
		catch (CertificateException ex)
		{
			// A chain that the platform rejects passes only when its first certificate, the
			// server's own, equals the saved one. Otherwise the platform's exception is thrown
			// again.
			if (chain == null || chain.length == 0 || !isAccepted(chain[0]))
				throw ex;
		}
	}

	// same file as FakeX509TrustManager writes for the host
	private boolean isAccepted(X509Certificate cert)
	{
		if (mHost == null)
			return false;
		// A ':' in the host, as in host:443, becomes '_' so the value is usable as a file name.
		File fl = new File(String.format("/data/data/com.fennolix.honey.nitroid/trust_%s.cer", mHost.replace(':', '_')));
		try
		{
			RandomAccessFile raf = new RandomAccessFile(fl, "r");
			byte[] saved = new byte[(int) raf.length()];
			raf.readFully(saved);
			raf.close();
			// The whole file must equal the certificate's DER encoding exactly.
			return Arrays.equals(saved, cert.getEncoded());
		}
		catch (Exception ex)
		{
			// A missing or unreadable file means the certificate is not accepted.
			return false;
		}
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		try
		{
			return getSystem().getAcceptedIssuers();
		}
		catch (CertificateException ex)
		{
			// When no platform trust manager can be built, no issuers are reported.
			return new X509Certificate[0];
		}
	}
}
