/*
 * Sends a message whose MIME content sits in a named file, built on the GZIP request base. Like
 * the in-memory variant, it may switch to command 2 or 3 when the message quotes the original, and
 * it adds the original item and folder IDs as query options or keyed bytes. It also remembers
 * whether smarts were disabled so that ASRequestSendMailStreamed141 can leave out the Source
 * element. It caps the protocol version it reports at 121.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.File;
import java.util.Hashtable;

public class ASRequestSendMailStreamed extends ActiveSyncRequestBaseGZIP
{
    String	StreamFile = "";
    MailMessage mMessage = null;
    Folder mParentFolder = null;
    /**
     * Read by ASRequestSendMailStreamed141 when it writes the WBXML body; this class itself only
     * uses the constructor argument.
     */
    protected boolean mbDisableSmarts = false;
    
    public ASRequestSendMailStreamed(String BaseURL, String FileName, MailMessage msg, Folder parentFolder, String User, String Domain, boolean bDisableSmarts)
    {
        super((byte) 1, BaseURL, User, Domain);
        StreamFile = FileName;
        mMessage = msg;
        mParentFolder = parentFolder;
        mbDisableSmarts = bDisableSmarts;
        
        // msg must be non-null here unless smarts are disabled. Each change of mCommand is
        // followed by refreshURI().
        if(!bDisableSmarts)
        {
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
    protected byte getASProtocolVersion()
    {
    	// The byte is masked to 0..255 before the comparison, because versions above 127 are
    	// negative as signed bytes. A base value of (byte)141 is -115 signed and 141 after
    	// masking, so it is capped to 121. Without the mask, -115 would pass the test unchanged.
    	int vers = super.getASProtocolVersion() & 0xFF;
    	return vers <= 121 ? (byte)vers : (byte)121;
    }

    @Override
    protected String getAdditionalCommandOptions()
    {
        String sparams = "&SaveInSent=T";
        // Uses the same gate as the in-memory variant: IDs are appended only for a quoting reply,
        // reply-all or forward with both message and folder present, whatever mbDisableSmarts
        // holds.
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
                parms.put(new Integer(3), mMessage.OriginalMessageID.getBytes("UTF-8"));
                // A missing folder or folder ID leaves key 1 out and only logs a warning, so the
                // request still goes out with keys 7 and 3. A null OriginalMessageID throws before
                // either ID key is stored, and the exception is logged.
                if(mParentFolder != null && mParentFolder.ASFolderID != null)
                	parms.put(new Integer(1), mParentFolder.ASFolderID.getBytes("UTF-8"));
                else 
                	CallLogger.Log("WARNING : Parent folder of original message seems to be not found.");
            }
            catch (Exception e)
            {
                CallLogger.Log("Exception encoding smartreply parameters", e);
            }
        }
        return  parms;
    }

    @Override
    public Hashtable<String, String> getRequestHeaders()
    {
        Hashtable<String, String> hdrs = super.getRequestHeaders();
        hdrs.put("Content-Type", "message/rfc822");
        return  hdrs;
    }

    @Override
    public File getRequestFile()
    {
        // The MIME file name is resolved through MainApp.Instance.getFileStreamPath. The 141
        // subclass returns null here and builds an in-memory body instead.
        return MainApp.Instance.getFileStreamPath(StreamFile);
    }

}
