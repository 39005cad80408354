/*
 * Builds a GetAttachment request with no body. The attachment name travels in the URL query and,
 * for 12.1 encoding, as parameter 0 in UTF-8. The protocol version is capped at 12.1.
 */
package com.fennolix.activesync;

import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.Hashtable;

/**
 * GetAttachment: no body, the attachment is named in the query; the answer is the raw bytes.
 */
public class ASRequestGetAttachment extends ActiveSyncRequestBase
{
	String mAttachmentName;

	public ASRequestGetAttachment(String BaseURL, String AttachmentName, String User, String Domain)
	{
		super((byte) 4, BaseURL, User, Domain);
		mAttachmentName = AttachmentName;
		// The URI is built once mAttachmentName is set, because getAdditionalCommandOptions reads
		// that field.
		refreshURI();
	}

	@Override
	protected byte getASProtocolVersion()
	{
		// 14.x dropped GetAttachment, so it is always sent as 12.1 at most.
		int vers = super.getASProtocolVersion() & 0xFF;
		return vers <= 121 ? (byte) vers : (byte) 121;
	}

	@Override
	protected String getAdditionalCommandOptions()
	{
		// A null name becomes an empty string before HTTP escaping.
		return "&AttachmentName=" + StoopidHelpers.httpEscape(StoopidHelpers.StringOrEmpty(mAttachmentName));
	}

	@Override
	protected Hashtable<Integer, byte[]> getAdditionalParameters121()
	{
		Hashtable<Integer, byte[]> parms = new Hashtable<Integer, byte[]>();
		try
		{
			parms.put(Integer.valueOf(0), StoopidHelpers.StringOrEmpty(mAttachmentName).getBytes("UTF-8"));
		}
		catch (Exception e)
		{
		}
		return parms;
	}
}
