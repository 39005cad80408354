/*
 * Sums the Estimate counts of a GetItemEstimate answer, counting a collection only when the Status
 * read before it is 1.
 */
package com.fennolix.activesync;

import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * GetItemEstimate answer: the items waiting in each collection; getTotalCounts() adds up those
 * answered with status 1.
 */
public class ASResponseGetEstimate extends ActiveSyncResponseBase
{
	ArrayList mFolders = null;
	private int mTotal = 0;
	private String mStatus = null;

	public void setFolderArray(ArrayList fld)
	{
		mFolders = fld;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 6);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		// The latest Response's status applies to the Estimate that follows it. For example,
		// estimates 5 and 7 under status 1 and 3 under status 2 total 12. A non-numeric estimate
		// adds nothing.
		if (currentStack.endsWith("Response/Status"))
			mStatus = sstring.trim();
		else if (currentStack.endsWith("Response/Collection/Estimate") && "1".equals(mStatus))
		{
			try
			{
				mTotal += Integer.parseInt(sstring.trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	public int getTotalCounts()
	{
		return mTotal;
	}
}
