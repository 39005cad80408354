/*
 * Captures a server's leaf certificate and keeps it as a per-host file in the app's data
 * directory. The trust manager never throws from its checks and records chain[0] of each server
 * handshake in mCert. saveHostCertificate installs one shared instance in a TLS context, connects,
 * and writes the encoded mCert to trust_<host>.cer. clearHostCertificate and checkHostTrusted
 * delete or test that same file name. certIsUntrusted sends a GET with credentials and reports
 * whether it failed with a certificate-related SSL error.
 */
package com.fennolix.nitroid.helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FakeX509TrustManager implements X509TrustManager
{

	/**
	 * Created on the first saveHostCertificate call and reused afterwards, so every capture reads
	 * and resets the same mCert.
	 */
	private static TrustManager[] _trustManagers = null;

	// Never returns null:
	private final static X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};
	
	//Stores the last certificate retrieved
	public X509Certificate mCert = null;

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Not needed.
	}

	/**
	 * Returning without throwing lets every handshake proceed; only the first certificate of a
	 * non-empty chain is recorded.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		if (chain != null)
		{
			if (chain.length > 0)
				mCert = chain[0];
		}	
	}

	public java.security.cert.X509Certificate[] getAcceptedIssuers()
	{
		return _AcceptedIssuers;
	}

	/**
	 * Connects to the server, captures its certificate and saves it to a local trust file.
	*/
	public static boolean saveHostCertificate(String url)
	{
		if (_trustManagers == null) 
		{
            _trustManagers = new TrustManager[] { new FakeX509TrustManager() } ;
        }
		
		
		try
		{
			//Get the certificate back
			((FakeX509TrustManager)_trustManagers[0]).mCert = null ;
			SSLContext context = SSLContext.getInstance("TLS");
			KeyManager[] keyManagers = null;
			try 
			{
				// init keyManagerFactory so that we have a keyManager.
				KeyStore keyStore = MyTrustManagerFactory.getKeyStore();
				if (keyStore != null) 
				{
					KeyManager keyManager = MyTrustManagerFactory.getKeyManagerFactory(null);
					if (keyManager != null) 
					{
						keyManagers = new KeyManager[] {keyManager};
					}
				}
				
			} 
			catch (Exception ex) 
			{
				CallLogger.Log("Warning: Exception getting client key certs for fetch and trust", ex);
			}
			 context.init(keyManagers, _trustManagers, new SecureRandom());
		 
			 URL u = new URL(url);
			 URLConnection conn = u.openConnection();
			 // Only HTTPS connections get the capturing socket factory. For other schemes mCert
			 // stays null and no file is written.
			 if (conn instanceof HttpsURLConnection)
			 {
				 ((HttpsURLConnection)conn).setSSLSocketFactory(context.getSocketFactory());
			 }
		
			 //Connecting triggers checkServerTrusted, which captures the certificate; failures are only logged
		
			 try
			 {
				 conn.connect();
			 }
			 catch (Exception ex)
			 {
				 CallLogger.Log(ex.getMessage());
			 }
		
			 if (((FakeX509TrustManager)_trustManagers[0]).mCert != null)
			 {
				 byte[] bytes = ((FakeX509TrustManager)_trustManagers[0]).mCert.getEncoded();
				 String spath = StoopidHelpers.getHostNameOnly(url);
				 
				 // The name is built from the host with every ':' replaced by '_', so a host
				 // string "a:8443" gives trust_a_8443.cer. The clear and check methods build the
				 // same name.
				 String fname = String.format("/data/data/com.fennolix.honey.nitroid/trust_%s.cer", spath.replace(':','_'));
				 FileOutputStream fs = new FileOutputStream(fname);
				 fs.write(bytes);
				 fs.close();
			 }
		
			// Returns true even when the connection failed or no certificate was captured. Only an
			// exception outside connect, such as a failed file write, gives false.
			return true;
		
		}
		catch (Exception ex)
		{
			CallLogger.Log(ex.getMessage());
			return false;
		}	
	}
	
	/**
	 * Clear the host certificate for a given server
	 * @param url The full URL of the server - expected something like https://hostname/
	 * @return true if it succeeds
	 */
	public static boolean clearHostCertificate(String url)
	{
		
		try
		{
			 String spath = StoopidHelpers.getHostNameOnly(url);
			 String fname = String.format("/data/data/com.fennolix.honey.nitroid/trust_%s.cer", spath.replace(':','_'));
			 
			 File fl = new File(fname);
			 // File.delete returns false when no file exists for that host.
			 return fl.delete();
		
		
		}
		catch (Exception ex)
		{
			return false;
		}	
	}
	
	
	/**
	 * Check if we have a certificate for a server
	 * @param url The full URL of the server - expected something like https://hostname/
	 * @return true if it exists
	 */
	public static boolean checkHostTrusted(String url)
	{
		
		try
		{
			 String spath = StoopidHelpers.getHostNameOnly(url);
			 String fname = String.format("/data/data/com.fennolix.honey.nitroid/trust_%s.cer", spath.replace(':','_'));
			 
			 File fl = new File(fname);
			 return fl.exists();
		
		
		}
		catch (Exception ex)
		{
			return false;
		}	
	}

	/**
	 * Returns true when the GET throws an exception of class exactly SSLException or
	 * SSLHandshakeException whose cause is exactly CertificateException or whose message contains
	 * "didn't match", or an exception of class exactly SSLPeerUnverifiedException. Subclasses
	 * never match, because getClass().equals is used. A successful request or any other failure
	 * returns false, and a null client throws.
	 */
	public static boolean certIsUntrusted(final String UserName, final String Password, final String ClientName, final String Domain, final String uri) throws Exception
	{
		String HostName = StoopidHelpers.getHostNameOnly(uri);
		
		//Prepare an HTTP client with the credentials
		DefaultHttpClient hc = ConnectionUtils.initializeWebServiceConnection(UserName, Password, ClientName, Domain, HostName, true);
		
		if (hc == null)
			throw new Exception("Error Connecting to server");
		
		
		HttpGet get = new HttpGet(uri);
		
		try
		{
			hc.execute(get);
		}
		 catch (Exception ex)
		 {
			if ((ex != null)
			&& ((ex.getClass().equals(SSLException.class))
			  || (ex.getClass().equals(SSLHandshakeException.class)))
			  
			  &&
			  (((ex.getCause() != null) 
					  && (ex.getCause().getClass().equals( CertificateException.class)))
			   || (ex.getMessage() != null)
			   		&& (ex.getMessage().contains("didn't match"))))
				return true;
			else if ((ex != null)
					&& ((ex.getClass().equals(SSLPeerUnverifiedException.class))))
			{
				return true;
			}
		}
		
		return false;
	}

}
