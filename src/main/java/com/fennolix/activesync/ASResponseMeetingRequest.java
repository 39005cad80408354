/*
 * Parses a MeetingResponse answer through the base parser. No node handler is overridden here, so
 * nothing from the body is kept.
 */
package com.fennolix.activesync;

import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * MeetingResponse answer; callers go by the HTTP result, the values are only logged.
 */
public class ASResponseMeetingRequest extends ActiveSyncResponseBase
{
	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 8);
	}
}
