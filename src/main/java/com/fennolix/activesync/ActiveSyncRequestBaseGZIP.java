/*
 * Adds "Accept-Encoding: gzip" to the base headers so the server may compress the answer. URI and
 * body are built as in the base request.
 */
package com.fennolix.activesync;

import java.util.Hashtable;

/**
 * A request whose answer may be large, so the server is asked to gzip it.
 */
public class ActiveSyncRequestBaseGZIP extends ActiveSyncRequestBase
{
	public ActiveSyncRequestBaseGZIP(byte command, String BaseURL, String User, String Domain)
	{
		super(command, BaseURL, User, Domain);
	}

	@Override
	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> hdrs = super.getRequestHeaders();
		hdrs.put("Accept-Encoding", "gzip");
		return hdrs;
	}
}
