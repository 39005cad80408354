package com.fennolix.activesync;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 
 * Checks host names against the server certificate using the platform's verifier.
 *
 */
public class AllHostNameVerifier implements HostnameVerifier {
	/**
	 * Captured once at class load, so a default verifier installed later is never picked up here.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	 @Override
	  public boolean verify(String hostname, SSLSession session) {
	    return PLATFORM_VERIFIER.verify(hostname, session);
	  }
}
