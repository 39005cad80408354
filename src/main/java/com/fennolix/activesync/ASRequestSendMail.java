/*
 * Builds an ActiveSync request that sends a message whose body is raw MIME text held in memory.
 * When the message forwards or replies while quoting the original, the constructor may switch the
 * command from plain send to one of two smart variants. The two parameter methods then add the
 * original item and folder IDs, as query text for the URL form and as a keyed byte map in
 * getAdditionalParameters121. Headers mark the body as message/rfc822.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.Hashtable;

public class ASRequestSendMail extends ActiveSyncRequestBase
{
    String	Mime = "";
    MailMessage mMessage = null;
    Folder mParentFolder = null;
    
    public ASRequestSendMail(String BaseURL, String MIMEBody, MailMessage msg, Folder parentFolder, String User, String Domain, boolean bDisableSmarts)
    {
        // Starts with command code 1. msg must be non-null unless bDisableSmarts is true, because
        // the checks below read its fields.
        super((byte) 1, BaseURL, User, Domain);
        Mime = MIMEBody;
        mMessage = msg;
        mParentFolder = parentFolder;        
        
        if(!bDisableSmarts)
        {
	        // A quoting forward selects command 2, and a quoting reply or reply-all selects 3.
	        // Without quoting, or with smarts disabled, command 1 stays. Each change of mCommand
	        // is followed by refreshURI().
	        if(mMessage.SendAction == MailMessage.MSG_SEND_ACTION_FORWARD && mMessage.QuoteOriginal == true)
	        {
	        	mCommand = 2;
	        	refreshURI();        	
	        }
	        else if((mMessage.SendAction == MailMessage.MSG_SEND_ACTION_REPLYALL || mMessage.SendAction == MailMessage.MSG_SEND_ACTION_REPLY) && mMessage.QuoteOriginal == true)
	        {
	        	mCommand = 3;
	        	refreshURI();
	        }        
        }
    }

    @Override
    protected String getAdditionalCommandOptions()
    {
        String sparams = "&SaveInSent=T";
        // Item and collection IDs are appended only when the message, the folder and a quoting
        // reply, reply-all or forward are all present. A quoted reply then yields
        // "&SaveInSent=T&ItemId=...&CollectionId=...", and any other case sends only SaveInSent.
        // This test ignores bDisableSmarts.
        if(mMessage != null &&
        		mParentFolder != null &&
                (mMessage.SendAction == MailMessage.MSG_SEND_ACTION_REPLYALL || mMessage.SendAction == MailMessage.MSG_SEND_ACTION_FORWARD || mMessage.SendAction == MailMessage.MSG_SEND_ACTION_REPLY) &&
                mMessage.QuoteOriginal == true)
        {
            sparams += "&ItemId=" + StoopidHelpers.httpEscape(mMessage.OriginalMessageID);
            sparams += "&CollectionId=" + StoopidHelpers.httpEscape(mParentFolder.ASFolderID);
        }

        return sparams;
    }

    @Override
    protected Hashtable<Integer,byte[]> getAdditionalParameters121()
    {
        Hashtable<Integer,byte[] > parms = new Hashtable<Integer,byte[]>();
        parms.put(new Integer(7), new byte[] {1}); // saveInSent
        if(mMessage != null && (mMessage.SendAction == MailMessage.MSG_SEND_ACTION_REPLYALL || mMessage.SendAction == MailMessage.MSG_SEND_ACTION_FORWARD || mMessage.SendAction == MailMessage.MSG_SEND_ACTION_REPLY) &&
                mMessage.QuoteOriginal == true)
        {
            try
            {
                // Key 3 carries the original message ID and key 1 the folder's ASFolderID, both as
                // UTF-8. A null folder or folder ID throws after key 3 is stored; the exception is
                // logged and the map is returned without key 1.
                parms.put(new Integer(3), mMessage.OriginalMessageID.getBytes("UTF-8"));
                parms.put(new Integer(1), mParentFolder.ASFolderID.getBytes("UTF-8"));
            }
            catch (Exception e)
            {
                CallLogger.Log("Exception encoding smartreply parameters", e);
            }
        }
        return parms;
    }

    @Override
    public Hashtable<String, String> getRequestHeaders()
    {
        Hashtable<String, String> hdrs = super.getRequestHeaders();
        hdrs.put("Content-Type", "message/rfc822");
        return  hdrs;
    }

    @Override
    public byte[] getRequestBody()
    {
        byte[] res = null;
        // Null MIME gives a null body. Otherwise the text is encoded with the platform default
        // charset, since getBytes() is given no charset.
        if(Mime != null)
            res = Mime.getBytes();
        return  res;
    }

}
