/*
 * 12.1 options for the single-item fetch. The body preference is chosen from the message flags and
 * text mode, with MIME support added for flagged mail.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;

/**
 * 12.1: the whole body, HTML unless in text mode; S/MIME mail (flag 0x80) as its MIME.
 */
public class ASRequestItemFetch121 extends ASRequestItemFetch
{
	public ASRequestItemFetch121(String BaseURL, String User, String Domain, MailMessage msg, boolean bTextMode, BaseServiceProvider bsp)
	{
		super(BaseURL, User, Domain, msg, bTextMode, bsp);
	}

	@Override
	protected void writeOptions(WBXMLSerializer ser) throws IOException
	{
		// Example: MessageFlags 0x81 masked with 0x80 gives 0x80, so MIMESupport 2 and body Type 4
		// are sent. Flags 0x01 give 0 and fall through to the text-mode choice.
		boolean bSMIME = (mMessage.MessageFlags & 0x80) == 0x80;
		if (bSMIME)
		{
			ser.setCodePage((byte) 0);
			ser.startTag(CodePages.AirSync.MIMESupport.ordinal(), true);
			ser.text("2");
			ser.endTag();
		}
		ser.setCodePage((byte) 17);
		ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
		ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
		// Without that flag, the choice is Type 1 in text mode and Type 2 otherwise.
		ser.text(bSMIME ? "4" : bForceTextMode ? "1" : "2");
		ser.endTag();
		ser.endTag();
	}
}
