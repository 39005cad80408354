/*
 * Keeps the Status of a SendMail, SmartReply or SmartForward answer in sendstatus.
 */
package com.fennolix.activesync;

import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * SendMail/SmartReply/SmartForward answer: a body only comes on failure, with its Status.
 */
public class ASResponseSendMail extends ActiveSyncResponseBase
{
	/**
	 * Stays 1 when the body has no Status.
	 */
	public int sendstatus = 1;

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 21);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		// Any Status element at any depth counts. The last one read wins, and non-numeric text
		// gives -1.
		if (currentStack.endsWith("/Status"))
		{
			try
			{
				sendstatus = Integer.parseInt(sstring.trim());
			}
			catch (NumberFormatException e)
			{
				sendstatus = -1;
			}
		}
	}
}
