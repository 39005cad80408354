/*
 * Builds a Settings request that sets out-of-office replies. The document nests Settings, Oof and
 * Set, then writes the state code and, for a scheduled state only, the start and end times. It
 * then writes three OofMessage blocks: internal recipients use the internal flag and text, while
 * known and unknown external recipients both use the external flag and text. The public static
 * writeDateTagSymbols converts a local Date to GMT text before writing it under a given tag.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ASRequestSetOOF extends ActiveSyncRequestBase
{
	/**
	 * Must be non-null before getRequestBody runs, because the writer reads its state, times and
	 * messages directly.
	 */
	OofSettings mOOF = null;
	
	public ASRequestSetOOF(String BaseURL, OofSettings oof, String User, String Domain)
	{
		super((byte) 17, BaseURL, User, Domain);
		mOOF = oof;
	}
	
    @Override
    public byte[] getRequestBody()
    {
        // On any exception the error is logged and null is returned.
        byte[] res = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WBXMLSerializer ser = new WBXMLSerializer();
        try
        {
            ser.setOutput(bos, "UTF-8");
            writeOOFSetRequest(ser);
            bos.flush();
            res = bos.toByteArray();
            bos.close();
        }
        catch (Exception e)
        {
            CallLogger.Log("Exception forming Get OOF request", e);
        }
        return res;
    }    

    private void writeOOFSetRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {        
        ser.startDocument(null, false);
        ser.setCodePage((byte) 18);
        ser.startTag(CodePages.Settings.Settings.ordinal(), true);
        ser.startTag(CodePages.Settings.Oof.ordinal(), true);
        ser.startTag(CodePages.Settings.Set.ordinal(), true);
        ser.startTag(CodePages.Settings.OofState.ordinal(), true);
        ser.text(getOOFState());        
        ser.endTag();
        // For ENABLED or DISABLED no times are written. For SCHEDULED, a null start or end is
        // skipped by writeDateTagSymbols.
        if(mOOF.mState == OofSettings.OOFSTATE.SCHEDULED)
        {
            writeDateTagSymbols(mOOF.OOFStart, null, CodePages.Settings.StartTime.ordinal(), ser);
            writeDateTagSymbols(mOOF.OOFEnd, null, CodePages.Settings.EndTime.ordinal(), ser);
        }
        writeMessageInfo(CodePages.Settings.AppliesToInternal.ordinal(), mOOF.bInternalOOFSpecified, mOOF.InternalOOF, ser);
        writeMessageInfo(CodePages.Settings.AppliesToExternalKnown.ordinal(), mOOF.bExternalOOFSpecified, mOOF.ExternalOOF, ser);
        writeMessageInfo(CodePages.Settings.AppliesToExternalUnknown.ordinal(), mOOF.bExternalOOFSpecified, mOOF.ExternalOOF, ser);
        // Closes Set; the next two calls close Oof and Settings.
        ser.endTag();

        ser.endTag();
        ser.endTag();
        ser.endDocument();
    }    

    private void writeMessageInfo(int ordinal, boolean bEn, String msg, WBXMLSerializer ser) throws IOException
    {
        ser.startTag(CodePages.Settings.OofMessage.ordinal(), true);
        // The applies-to element is opened empty and gets no endTag, so the last endTag in this
        // method closes OofMessage.
        ser.startTag(ordinal, false); // applies-to tag
        ser.startTag(CodePages.Settings.Enabled.ordinal(), true);
        ser.text(bEn ? "1" : "0");
        ser.endTag();
        // Reply text and body type are written only when the message is enabled, and then msg must
        // be non-null. In plain text each newline becomes <br/>, so "Away\nBack Monday" turns into
        // "Away<br/>Back Monday" and the body can always be declared HTML. Text that
        // AccountParameters.isHTML accepts passes through unchanged.
        if(bEn)
        {
	        ser.startTag(CodePages.Settings.ReplyMessage.ordinal(), true);
	        if(AccountParameters.isHTML(msg))
	        	ser.text(msg);
	        else
	        	ser.text(msg.replace("\n", "<br/>"));
	        ser.endTag();
	
	        ser.startTag(CodePages.Settings.BodyType.ordinal(), true);
	        ser.text("HTML");
	        ser.endTag();
        }
        ser.endTag();
    }
    
	private String getOOFState()
	{
		String s;
		// ENABLED maps to "1", DISABLED to "0" and SCHEDULED to "2"; any other state falls back to
		// "0".
		switch(mOOF.mState)
		{
			case ENABLED:
			{
				s="1";
				break;
			}
			case DISABLED:
			{
				s="0";
				break;
			}
			case SCHEDULED:
			{
				s="2";
				break;
			}
			default:
				s="0";
				break;
		}
		return s;
	}     
	
	public static void writeDateTagSymbols(Date dt, Date org,  int code, WBXMLSerializer ser)
    {
        // Writes nothing when dt is null or equals org, so a caller can skip an unchanged date by
        // passing the old value.
        if(dt != null && (org == null || !dt.equals(org)))
        {
            try
            {
            	Calendar cal = Calendar.getInstance();
            	TimeZone tz = cal.getTimeZone();
            	// The default zone's offset at dt itself, including daylight saving, is subtracted
            	// to get GMT. With a +2 h offset (7,200,000 ms), a local 10:00 becomes 08:00.
            	long nOffset = tz.getOffset(dt.getTime());
            	Calendar c = Calendar.getInstance();
            	// subtract the offset
            	c.setTime(dt);
            	c.add(Calendar.MILLISECOND, (int)-nOffset);
            	Date dtgmt = c.getTime();
                String txtDate = ExchangeDateFormats.convertToASExchangeDateSymbols(dtgmt);
                ser.startTag(code, true);
                ser.text(txtDate);
                ser.endTag();
                CallLogger.Log("Write : " + code + " = " + txtDate);
            }
            catch (IOException ignored)
            {

            }
        }
    }	
}
