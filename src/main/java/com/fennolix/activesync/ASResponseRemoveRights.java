/*
 * Reads the ItemOperations answer to a remove-protection fetch, keeping the command status and the
 * Fetch status as trimmed strings for canRemoveRights.
 */
package com.fennolix.activesync;

import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ItemOperations answer to a remove-protection fetch: the protection is gone when both the
 * command and the Fetch report status 1.
 */
public class ASResponseRemoveRights extends ActiveSyncResponseBase
{
	private String mStatus = null;
	private String mFetchStatus = null;

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 20);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		if (currentStack.equals("ItemOperations/Status"))
			mStatus = sstring.trim();
		else if (currentStack.equals("ItemOperations/Response/Fetch/Status"))
			mFetchStatus = sstring.trim();
	}

	public boolean canRemoveRights()
	{
		// An absent status stays null, so a missing Fetch element yields false.
		return "1".equals(mStatus) && "1".equals(mFetchStatus);
	}
}
