/*
 * Serializes Provision requests in three shapes chosen by the constructor arguments. A wipe
 * acknowledgement writes only RemoteWipe with Status 1. Otherwise a Policies element names the
 * policy type for the protocol version and, when a key is given, acknowledges it with Status 1.
 * From 14.1 on, a first request without a key also sends device information. Writing errors are
 * logged and give a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Provision: with no key it asks for the policy; with the temporary key it acknowledges the
 * policy (Status 1) to get the final key; with bWipeAck it acknowledges a remote wipe.
 */
public class ASRequestProvision extends ActiveSyncRequestBase
{
	/**
	 * Null on the first request; holds the temporary key when acknowledging.
	 */
	protected String mAckKey;
	protected boolean mbWipeAck;

	public ASRequestProvision(String BaseURL, String User, String Domain, String AckPolicyKey, boolean bWipeAck)
	{
		super((byte) 20, BaseURL, User, Domain);
		mAckKey = AckPolicyKey;
		mbWipeAck = bWipeAck;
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
			ser.setCodePage((byte) 14);
			ser.startTag(CodePages.Provision.Provision.ordinal(), true);
			// Masked to undo sign extension of the version byte, so 141 compares as 141 rather
			// than -115.
			int vers = getASProtocolVersion() & 0xFF;
			// The wipe acknowledgement takes precedence: with bWipeAck set, mAckKey is ignored and
			// no policy element is written.
			if (mbWipeAck)
			{
				ser.startTag(CodePages.Provision.RemoteWipe.ordinal(), true);
				writeTag(ser, CodePages.Provision.Status.ordinal(), "1");
			}
			else
			{
				// Example: version 141 with no key sends DeviceInformation, then PolicyType
				// MS-EAS-Provisioning-WBXML. Version 141 with a key skips DeviceInformation. Any
				// version below 120 sends MS-WAP-Provisioning-XML.
				if (vers >= 141 && mAckKey == null)
					writeDeviceInformation(ser);
				ser.startTag(CodePages.Provision.Policies.ordinal(), true);
				ser.startTag(CodePages.Provision.Policy.ordinal(), true);
				writeTag(ser, CodePages.Provision.PolicyType.ordinal(), vers >= 120 ? "MS-EAS-Provisioning-WBXML" : "MS-WAP-Provisioning-XML");
				if (mAckKey != null)
				{
					writeTag(ser, CodePages.Provision.PolicyKey.ordinal(), mAckKey);
					writeTag(ser, CodePages.Provision.Status.ordinal(), "1");
				}
			}
			// Policy, Policies and Provision (or RemoteWipe and Provision) are still open when
			// endDocument is called.
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming Provision request", e);
		}
		return null;
	}

	private void writeDeviceInformation(WBXMLSerializer ser) throws IOException
	{
		// The device fields are Settings tags, so the page switches for them and returns to
		// Provision before the Policies element.
		ser.setCodePage((byte) 18);
		ser.startTag(CodePages.Settings.DeviceInformaton.ordinal(), true);
		ser.startTag(CodePages.Settings.Set.ordinal(), true);
		writeTag(ser, CodePages.Settings.Model.ordinal(), android.os.Build.MODEL);
		// getIMEI is inherited and is given the application instance.
		writeTag(ser, CodePages.Settings.IMEI.ordinal(), getIMEI(MainApp.Instance));
		// The friendly name is Android_ followed by the account user name.
		writeTag(ser, CodePages.Settings.FriendlyName.ordinal(), "Android_" + mUser);
		writeTag(ser, CodePages.Settings.OS.ordinal(), "Android " + android.os.Build.VERSION.RELEASE);
		// The language is a display name from the default locale, such as English, not a language
		// code.
		writeTag(ser, CodePages.Settings.OSLanguage.ordinal(), Locale.getDefault().getDisplayLanguage());
		ser.endTag();
		ser.endTag();
		ser.setCodePage((byte) 14);
	}

	/**
	 * Writes one complete element with text content and closes it.
	 */
	private static void writeTag(WBXMLSerializer ser, int token, String value) throws IOException
	{
		ser.startTag(token, true);
		ser.text(value);
		ser.endTag();
	}
}
