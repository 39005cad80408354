/*
 * Sends an OPTIONS request with no body to the bare base URI.
 */
package com.fennolix.activesync;

import java.net.URI;

/**
 * HTTP OPTIONS on the ActiveSync path: the server answers with the versions and commands it has.
 */
public class ASRequestOptions extends ActiveSyncRequestBase
{
	public ASRequestOptions(String BaseURL, String User, String Domain)
	{
		super((byte) 0, BaseURL, User, Domain);
	}

	@Override
	public String getMethod()
	{
		return "OPTIONS";
	}

	@Override
	public void refreshURI()
	{
		// Uses only the base URI, so none of the query text that other requests add is appended.
		setURI(URI.create(getBaseURI()));
	}
}
