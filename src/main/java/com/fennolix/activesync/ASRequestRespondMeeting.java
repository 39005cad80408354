/*
 * Builds a MeetingResponse body that answers one meeting request, identified by its request id and
 * the collection holding it, with the chosen UserResponse code. getRequestBody returns null after
 * logging if serializing throws.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;

/**
 * MeetingResponse for one meeting request mail: UserResponse 1 accept, 2 tentative, 3 decline.
 */
public class ASRequestRespondMeeting extends ActiveSyncRequestBase
{
	int mUserResponse;
	String mRequestId;
	String mCollectionId;

	public ASRequestRespondMeeting(String BaseURL, int UserResponse, String RequestId, String CollectionId, String User, String Domain)
	{
		super((byte) 15, BaseURL, User, Domain);
		mUserResponse = UserResponse;
		mRequestId = RequestId;
		mCollectionId = CollectionId;
	}

	@Override
	public byte[] getRequestBody()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		WBXMLSerializer ser = new WBXMLSerializer();
		try
		{
			ser.setOutput(bos, "UTF-8");
			ser.startDocument(null, false);
			ser.setCodePage((byte) 8);
			ser.startTag(CodePages.MeetingResponse.MeetingResponse.ordinal(), true);
			ser.startTag(CodePages.MeetingResponse.Request.ordinal(), true);
			ser.startTag(CodePages.MeetingResponse.UserResponse.ordinal(), true);
			// The code is written as decimal text exactly as given; nothing here checks its range.
			ser.text("" + mUserResponse);
			ser.endTag();
			ser.startTag(CodePages.MeetingResponse.CollectionId.ordinal(), true);
			ser.text(mCollectionId);
			ser.endTag();
			ser.startTag(CodePages.MeetingResponse.RequestId.ordinal(), true);
			ser.text(mRequestId);
			// RequestId gets no endTag, so it, Request and MeetingResponse are still open when
			// endDocument is called.
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming MeetingResponse request", e);
		}
		return null;
	}
}
