/*
 * Keeps the two statuses of a ValidateCert answer as trimmed strings: the command's and the
 * certificate's.
 */
package com.fennolix.activesync;

import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ValidateCert answer: isValid is the command status, isValidCert the certificate's ("1" valid,
 * other codes name the fault).
 */
public class ASResponseValidateCert extends ActiveSyncResponseBase
{
	/**
	 * Both stay null when their element is absent, so a caller has to check for null before
	 * comparing with "1".
	 */
	public String isValid = null;
	public String isValidCert = null;

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 11);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		if (currentStack.equals("ValidateCert/Status"))
			isValid = sstring.trim();
		else if (currentStack.equals("ValidateCert/Certificate/Status"))
			isValidCert = sstring.trim();
	}
}
