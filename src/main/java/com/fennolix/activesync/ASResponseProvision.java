/*
 * Turns a Provision answer into status fields and policy settings. Top-level and Policy elements
 * go to the public fields that provisionActiveSync reads. EASProvisionDoc elements are written by
 * reflection into mConfig through setField, and a Data element is scanned by applyWAPPolicy. With
 * a null mConfig, as when only acknowledging, no setting is written.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provision answer. Each EASProvisionDoc setting goes to the SecurityConfig field of the same
 * name; a 2.5 server sends its policy as a WAP provisioning XML string instead. mPolicyStatus is
 * the Policy/Status (1 ok, 2 no policy for this device).
 */
public class ASResponseProvision extends ActiveSyncResponseBase
{
	/**
	 * Group 1 is the name and group 2 the value. The attributes must appear in that order and in
	 * double quotes, or the parm is skipped.
	 */
	private static final Pattern WAP_PARM = Pattern.compile("<parm\\s+name=\"([^\"]+)\"\\s+value=\"([^\"]*)\"");

	public int mStatus = 0;
	public int mPolicyStatus = 0;
	public String mPolicyKey = null;
	public boolean mbRemoteWipe = false;
	public boolean mbGoogleApps = false;
	public boolean mbZimbra = false;
	public SecurityConfig mConfig;

	public ASResponseProvision(SecurityConfig config)
	{
		mConfig = config;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 14);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		if (currentStack.equals("Provision/Status"))
			mStatus = Integer.parseInt(sstring.trim());
		else if (currentStack.equals("Provision/RemoteWipe"))
			mbRemoteWipe = true;
		else if (currentStack.equals("Provision/Policies/Policy/Status"))
			mPolicyStatus = Integer.parseInt(sstring.trim());
		else if (currentStack.equals("Provision/Policies/Policy/PolicyKey"))
			mPolicyKey = sstring;
		else if (currentStack.equals("Provision/Policies/Policy/Data") && mConfig != null)
			applyWAPPolicy(sstring);
		else if (currentStack.contains("/EASProvisionDoc/") && mConfig != null)
		{
			// The setting name is the last path segment, e.g.
			// ".../EASProvisionDoc/MinDevicePasswordLength" gives "MinDevicePasswordLength".
			String name = currentStack.substring(currentStack.lastIndexOf('/') + 1);
			// Each Hash is appended comma-separated: null then "a" gives "a", and a following "b"
			// gives "a,b".
			if (currentStack.endsWith("ApprovedApplicationList/Hash"))
				mConfig.ApprovedApplicationList = (mConfig.ApprovedApplicationList == null ? "" : mConfig.ApprovedApplicationList + ",") + sstring;
			else if (name.equals("AlphanumericDevicePasswordRequired"))
				setField("AlphaNumericDevicePasswordRequired", sstring);
			else
			{
				// one token: DeviceEncryptionEnabled (12+) and RequireStorageCardEncryption (2.5)
				if (name.equals("DeviceEncryptionEnabled"))
					setField("RequireStorageCardEncryption", sstring);
				// A name with no public SecurityConfig field of that name is only logged by
				// setField.
				setField(name, sstring);
			}
		}
	}

	private void setField(String name, String value)
	{
		// An empty value leaves the field as it was.
		if (value.length() == 0)
			return;
		try
		{
			Field f = SecurityConfig.class.getField(name);
			// A boolean is true for any value but "0" or "false", so "1" and "yes" both set it.
			// Fields of other types are left untouched, and a failed int parse is logged, not
			// thrown.
			if (f.getType() == boolean.class)
				f.setBoolean(mConfig, !value.equals("0") && !value.equalsIgnoreCase("false"));
			else if (f.getType() == int.class)
				f.setInt(mConfig, Integer.parseInt(value.trim()));
			else if (f.getType() == String.class)
				f.set(mConfig, value);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Policy setting not kept: " + name + "=" + value);
		}
	}

	// 2.5: <wap-provisioningdoc> with one parm per setting
	private void applyWAPPolicy(String xml)
	{
		Matcher m = WAP_PARM.matcher(xml);
		while (m.find())
		{
			// Values are stored as read except AEFrequencyValue, which is multiplied by 60 (5
			// gives 300). A non-numeric number throws NumberFormatException out of this method.
			String name = m.group(1), value = m.group(2);
			// This parm and PasswordComplexity are read inverted: value "0" sets the flag true,
			// any other value false.
			if (name.equals("4131"))
				mConfig.DevicePasswordEnabled = value.equals("0");
			else if (name.equals("AEFrequencyValue"))
				mConfig.MaxInactivityTimeDeviceLock = Integer.parseInt(value) * 60;
			else if (name.equals("DeviceWipeThreshold"))
				mConfig.MaxDevicePasswordFailedAttempts = Integer.parseInt(value);
			else if (name.equals("MinimumPasswordLength"))
				mConfig.MinDevicePasswordLength = Integer.parseInt(value);
			else if (name.equals("PasswordComplexity"))
				mConfig.AlphaNumericDevicePasswordRequired = value.equals("0");
		}
	}
}
