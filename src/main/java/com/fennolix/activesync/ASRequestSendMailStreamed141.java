/*
 * Builds a send, smart-reply or smart-forward request as a WBXML ComposeMail document for protocol
 * 141 instead of posting raw MIME. getRequestBody serializes into memory, in this order: the
 * command element chosen from the mCommand value set by the parent constructor, a time-based
 * client ID, an empty SaveInSentItems flag, an optional Source pointing at the original, an
 * optional rights-management template, and finally the MIME file's bytes as an opaque blob.
 * Because the body is no longer raw MIME, the inherited Content-Type header is removed and no
 * request file is offered.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public class ASRequestSendMailStreamed141 extends ASRequestSendMailStreamed
{
	@Override
	protected byte getASProtocolVersion()
	{
		// Returns 141 outright, replacing the parent's cap of 121.
		return (byte) 141;
	}
    public ASRequestSendMailStreamed141(String BaseURL, String FileName, MailMessage msg, Folder parentFolder, String User, String Domain, boolean bDisableSmarts)
    {
        super(BaseURL, FileName, msg, parentFolder, User, Domain, bDisableSmarts);
    }
	
    @Override
    public Hashtable<String, String> getRequestHeaders()
    {
        Hashtable<String, String> hdrs = super.getRequestHeaders();
        // Drops the message/rfc822 type added by the parent, because the body built below is WBXML
        // rather than raw MIME.
        hdrs.remove("Content-Type");
        return  hdrs;
    }
	
    @Override
    public File getRequestFile()
    {
        // No request file is offered; the body comes from getRequestBody below.
        return null;
    }

    @Override
    public byte[] getRequestBody()
    {
        // Any serializer or I/O exception is logged and null is returned, so a partly written
        // document is never handed out.
        byte[] res = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WBXMLSerializer ser = new WBXMLSerializer();
        try
        {
            ser.setOutput(bos, "UTF-8");
            writeSendMailRequest(ser);
            bos.flush();
            res = bos.toByteArray();
            bos.close();
        }
        catch (Exception e)
        {
            CallLogger.Log("Exception forming ping request", e);
        }
        return res;
    }	
    
    private void writeSendMailRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {
    	ser.startDocument(null, false);
        // The ComposeMail tags below are written in code page 21. The page is switched away only
        // around the rights-management tag.
        ser.setCodePage((byte) 21);
        // 2 and 3 are the values the parent constructor sets for a quoting forward and for a
        // quoting reply or reply-all. Any other command writes a plain SendMail.
        switch(mCommand)
        {
        case 2:
        	ser.startTag(CodePages.ComposeMail.SmartForward.ordinal(), true);	
        	break;
        case 3:
        	ser.startTag(CodePages.ComposeMail.SmartReply.ordinal(), true);
        	break;
        default:
        	ser.startTag(CodePages.ComposeMail.SendMail.ordinal(), true);
        	break;
        }
        ser.startTag(CodePages.ComposeMail.ClientId.ordinal(), true);
        // The client ID is the current time in epoch milliseconds, written as decimal text.
        ser.text(new Date().getTime() + "");
        ser.endTag();
        // The false flag opens an element that takes no matching endTag, which is why none
        // follows. The OOF request writes its applies-to tags the same way.
        ser.startTag(CodePages.ComposeMail.SaveInSentItems.ordinal(), false);
        if(mMessage != null && mParentFolder != null && (mMessage.SendAction == MailMessage.MSG_SEND_ACTION_REPLYALL || mMessage.SendAction == MailMessage.MSG_SEND_ACTION_FORWARD || 
        		mMessage.SendAction == MailMessage.MSG_SEND_ACTION_REPLY) &&
                mMessage.QuoteOriginal == true)
        {
        	// With smarts disabled the constructor leaves the command as SendMail, so Source is
        	// skipped to match it. Search results refer to the original by LongId alone; for other
        	// messages the folder's FolderID and the item ID are both written.
        	if(!mbDisableSmarts)
        	{
	            ser.startTag(CodePages.ComposeMail.Source.ordinal(), true);
	            if(mMessage.isSearchResponse())
	            {
	            	ser.startTag(CodePages.ComposeMail.LongId.ordinal(), true);
	            	ser.text(mMessage.OriginalMessageID);
	            	ser.endTag();
	            }
	            else // use normal folder
	            {
		            ser.startTag(CodePages.ComposeMail.FolderId.ordinal(), true);
		            ser.text(mParentFolder.FolderID);
		            ser.endTag();
		            ser.startTag(CodePages.ComposeMail.ItemId.ordinal(), true);
		            ser.text(mMessage.OriginalMessageID);
		            ser.endTag();
	            }
	            ser.endTag();
        	}
        }
        // mMessage is read here without a null check, so it must be non-null. The template tag
        // lives in code page 24, so the page is switched there and then back to 21 before the MIME
        // tag.
        if(!StoopidHelpers.isNullOrEmpty(mMessage.IRMTemplateID) && EnableIRM)
        {
            ser.setCodePage((byte) 24);               
            ser.startTag(CodePages.RightsManagement.TemplateID.ordinal(), true);
            ser.text(mMessage.IRMTemplateID);
            ser.endTag();
            ser.setCodePage((byte) 21);   
        }
        ser.startTag(CodePages.ComposeMail.MIME.ordinal(), true);
        // getMime returns null when the file cannot be read.
        ser.blob(getMime());
        ser.endTag();
        // Closes the command element opened in the switch.
        ser.endTag();
    }	

    private byte[] getMime()
    {
        byte[] bs = null;

        File fl;
        FileInputStream fis;
        try
        {
            fl = MainApp.Instance.getFileStreamPath(StreamFile);
            // The buffer is sized from the file length cast to int and filled by one read call.
            // Any exception, such as a missing file, yields null.
            bs = new byte[(int) fl.length()];

            fis = new FileInputStream(fl);
            fis.read(bs);
            
            fis.close();

        }
        catch (Exception e)
        {
            bs = null;
        }

        return bs;

    }    
}
