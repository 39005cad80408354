/*
 * Wraps a platform X509KeyManager and passes every call through to it. Client-side alias lookups
 * are relaxed so that the server's list of issuers does not rule out a certificate. Server-side
 * calls are passed through unchanged.
 */
package com.fennolix.nitroid.helpers;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Offers the client certificate even when its issuer is not among those the server names: many
 * servers send an empty or incomplete issuer list.
 */
public class IgnoreIssuersKeyManager implements X509KeyManager
{
	private final X509KeyManager mKeyManager;

	public IgnoreIssuersKeyManager(X509KeyManager km)
	{
		mKeyManager = km;
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
	{
		String alias = mKeyManager.chooseClientAlias(keyType, issuers, socket);
		// The server's issuer list is tried first. Only when that finds no alias is the lookup
		// repeated with null issuers, which lets any client certificate of the key type qualify.
		return alias != null ? alias : mKeyManager.chooseClientAlias(keyType, null, socket);
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		return mKeyManager.chooseServerAlias(keyType, issuers, socket);
	}

	public X509Certificate[] getCertificateChain(String alias)
	{
		return mKeyManager.getCertificateChain(alias);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		// The issuer list is never passed on here, so every client alias of the key type is
		// returned.
		return mKeyManager.getClientAliases(keyType, null);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		return mKeyManager.getServerAliases(keyType, issuers);
	}

	public PrivateKey getPrivateKey(String alias)
	{
		return mKeyManager.getPrivateKey(alias);
	}
}
