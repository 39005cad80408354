/*
 * Keeps what a Ping answer reports. Each element path and its text reach processResponseNode,
 * which stores the status, heartbeat and folder limit and appends each changed folder id to
 * mChangedFolders for the push loop to read once parsing is done.
 */
package com.fennolix.activesync;

import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Ping answer: Status 1 nothing changed, 2 the folders in mChangedFolders changed, 3-8 errors
 * (5 heartbeat out of range with the allowed one in mHeartbeat, 6 too many folders, 7 folder
 * hierarchy out of date).
 */
public class ASResponsePing extends ActiveSyncResponseBase
{
	public int mStatus = 0;
	public int mHeartbeat = 0;
	public int mMaxFolders = 0;
	public ArrayList<String> mChangedFolders = new ArrayList<String>();

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 13);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		// Paths match exactly from the root, and a non-numeric number here throws
		// NumberFormatException out of this method.
		if (currentStack.equals("Ping/Status"))
			mStatus = Integer.parseInt(sstring.trim());
		else if (currentStack.equals("Ping/HeartbeatInterval"))
			mHeartbeat = Integer.parseInt(sstring.trim());
		else if (currentStack.equals("Ping/MaxFolders"))
			mMaxFolders = Integer.parseInt(sstring.trim());
		else if (currentStack.equals("Ping/Folders/Folder"))
			mChangedFolders.add(sstring);
	}
}
