/*
 * Builds a Settings request that sets a device recovery password. It serializes Settings,
 * DevicePassword, Set and Password into WBXML, with the password as the text of the innermost
 * element. getRequestBody returns the encoded bytes, or logs the error and returns null if
 * serialization fails.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ASRequestSetRecoveryPassword extends ActiveSyncRequestBase
{
    /**
     * Written unchanged as the text of the Password element.
     */
    String mPasswd = null;
    public ASRequestSetRecoveryPassword(String BaseURL, String Recovery, String User, String Domain)
    {
		super((byte) 17, BaseURL, User, Domain);
		mPasswd = Recovery;
    }
    
    
    @Override
    public byte[] getRequestBody()
    {
        byte[] res = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WBXMLSerializer ser = new WBXMLSerializer();
        try
        {
            ser.setOutput(bos, "UTF-8");
            writePwdSetRequest(ser);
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
    
    private void writePwdSetRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {        
        ser.startDocument(null, false);
        // Code page 18 holds the Settings tags used below; the OOF and device-information requests
        // use the same page.
        ser.setCodePage((byte) 18);
        ser.startTag(CodePages.Settings.Settings.ordinal(), true);
        ser.startTag(CodePages.Settings.DevicePassword.ordinal(), true);
        ser.startTag(CodePages.Settings.Set.ordinal(), true);
        ser.startTag(CodePages.Settings.Password.ordinal(), true);
        ser.text(mPasswd);        
        ser.endTag();

        // Closes Set, DevicePassword and Settings in that order, after Password was closed above.
        ser.endTag();
        ser.endTag();
        ser.endTag();
        ser.endDocument();
    }        
    
}
