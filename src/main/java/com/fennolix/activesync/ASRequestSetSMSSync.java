/*
 * Builds a Settings request that sends the device's information together with a flag that turns
 * outbound SMS on or off. The body reports the model, the OS release, the display language, a
 * friendly name made from domain and user, the IMEI and the SMS flag. It adds the phone number
 * only when one is known. Serialization runs in memory and, on failure, logs the error and returns
 * null.
 */
package com.fennolix.activesync;

import android.os.Build;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ASRequestSetSMSSync extends ActiveSyncRequestBase
{
	boolean mEnableSync = false;
	/**
	 * Kept here to build the friendly name; the same value is also passed to the base constructor.
	 */
	protected String mUserID = "";
	protected String mDomain = "";
	
	public ASRequestSetSMSSync(String BaseURL, boolean bSync, String User, String Domain)
	{
		super((byte) 17, BaseURL, User, Domain);
		mEnableSync = bSync;
		mUserID = User;
		// Stores the domain with a leading underscore, or empty when there is none. The friendly
		// name then reads "Android_CORP_user1" for domain CORP and user user1, or "Android_user1"
		// without a domain.
		mDomain = StoopidHelpers.isNullOrEmpty(Domain) ? "" : "_" + Domain;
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
            writeSMSSetRequest(ser);
            bos.flush();
            res = bos.toByteArray();
            bos.close();
        }
        catch (Exception e)
        {
            CallLogger.Log("Exception forming set SMS request", e);
        }
        return res;
    }    

    private void writeSMSSetRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
    {        
        ser.startDocument(null, false);
        ser.setCodePage((byte) 18);
        ser.startTag(CodePages.Settings.Settings.ordinal(), true);
        ser.startTag(CodePages.Settings.DeviceInformaton.ordinal(), true);
        ser.startTag(CodePages.Settings.Set.ordinal(), true);

        ser.startTag(CodePages.Settings.Model.ordinal(), true);
        ser.text(Build.MODEL);
        ser.endTag();

        ser.startTag(CodePages.Settings.OS.ordinal(), true);
        ser.text("Android " + Build.VERSION.RELEASE);
        ser.endTag();

        ser.startTag(CodePages.Settings.OSLanguage.ordinal(), true);
        // The language name is shown in the default locale, for example "English".
        ser.text(Locale.getDefault().getDisplayLanguage() + "");
        ser.endTag();

        ser.startTag(CodePages.Settings.FriendlyName.ordinal(), true);
        ser.text("Android" + mDomain + "_" + mUserID);
        ser.endTag();

        ser.startTag(CodePages.Settings.IMEI.ordinal(), true);
        // getIMEI is inherited and is given the application instance.
        ser.text(getIMEI(MainApp.Instance));
        ser.endTag();

        ser.startTag(CodePages.Settings.EnableOutboundSMS.ordinal(), true);
        ser.text(mEnableSync ? "1" : "0");
        ser.endTag();

        // PhoneNumber is left out when the device number is null or empty.
        String sPhone = ASRequestSettings.getDevicePhoneNo();
        if(!StoopidHelpers.isNullOrEmpty(sPhone))
        {
	        ser.startTag(CodePages.Settings.PhoneNumber.ordinal(), true);
	        ser.text(sPhone);
	        ser.endTag();
        }
        // Closes Set; the next two calls close DeviceInformaton and Settings.
        ser.endTag();

        ser.endTag();
        ser.endTag();
        ser.endDocument();
    }        
	
}
