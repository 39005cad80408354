/*
 * Builds the URI and headers of one ActiveSync POST. The constructor calls refreshURI, which
 * writes the query either as plain parameters or, from 12.1 on, as a base64 binary block.
 * Subclasses add query parameters, a body or a file through the overridable getters. Version,
 * policy key, device id and redirect host are statics read by every request, so changing them
 * affects every URI or header set built afterwards.
 */
package com.fennolix.activesync;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;

/**
 * One ActiveSync command sent over HTTP. The version, policy key, redirect host and device id are
 * process-wide statics because every provider instance talks to the same account.
 */
public class ActiveSyncRequestBase extends HttpPost
{
	// command names by command code (MS-ASHTTP)
	private static final String[] COMMANDS = { "Sync", "SendMail", "SmartForward", "SmartReply", "GetAttachment",
		"GetHierarchy", "CreateCollection", "DeleteCollection", "MoveCollection", "FolderSync", "FolderCreate",
		"FolderDelete", "FolderUpdate", "MoveItems", "GetItemEstimate", "MeetingResponse", "Search", "Settings",
		"Ping", "ItemOperations", "Provision", "ResolveRecipients", "ValidateCert" };

	/** Version as its unsigned value: 25, 120, 121, 140 (0x8C) or 141 (0x8D). */
	public static byte mProtocolVersion = 25;
	public static boolean EnableIRM = false;

	private static boolean mbLotusMode = false;
	private static String mRedirectLocation451 = null;
	private static String mPolicyKey = null;
	private static String mDeviceID = null;

	/**
	 * Indexes COMMANDS in the plain query and goes as a raw byte into the base64 query; e.g. 9 is
	 * "FolderSync".
	 */
	protected byte mCommand;
	protected String mBaseURL;
	protected String mUser;
	protected String mDomain;

	public ActiveSyncRequestBase(byte command, String BaseURL, String User, String Domain)
	{
		mCommand = command;
		mBaseURL = BaseURL;
		mUser = User;
		mDomain = Domain;
		// Overrides of getAdditionalCommandOptions and getAdditionalParameters121 run here before
		// a subclass's own fields are assigned. A subclass whose query needs those fields must
		// call refreshURI again once they are set.
		refreshURI();
	}

	public static void setIRMEnabled(boolean b) { EnableIRM = b; }
	public static boolean getLotusMode() { return mbLotusMode; }
	public static void setLotusMode(boolean b) { mbLotusMode = b; }
	public static String getRedirectLocation451() { return mRedirectLocation451; }
	public static void setRedirectLocation451(String s) { mRedirectLocation451 = s; }
	public static String getPolicyKey() { return mPolicyKey; }

	/** A null or empty key (or "0") sends no key. */
	public static void setPolicyKey(String key)
	{
		// "0" is treated like no key, so both the header and the base64 key are left out.
		mPolicyKey = (StoopidHelpers.isNullOrEmpty(key) || key.equals("0")) ? null : key;
	}

	public static String GetDeviceType()
	{
		return "Android";
	}

	/**
	 * The device id the server knows this device by: kept in the app's preferences once made, at
	 * most 32 letters and digits.
	 */
	public static String initDeviceID(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences("activesync", Context.MODE_PRIVATE);
		String id = prefs.getString("DeviceId", null);
		// A stored id is reused as is, so the id the server knows stays the same across runs.
		if (StoopidHelpers.isNullOrEmpty(id))
		{
			try
			{
				// Any failure reading the Android id falls through to a random UUID.
				id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			catch (Exception ex)
			{
			}
			id = StoopidHelpers.isNullOrEmpty(id) ? UUID.randomUUID().toString() : "android" + id;
			// A UUID becomes 32 hex digits once its four dashes are removed; anything longer is
			// cut to 32.
			id = id.replaceAll("[^A-Za-z0-9]", "");
			if (id.length() > 32)
				id = id.substring(0, 32);
			prefs.edit().putString("DeviceId", id).commit();
		}
		mDeviceID = id;
		return id;
	}

	protected static String getDeviceID()
	{
		// Made on first use from the application instance.
		if (mDeviceID == null)
			initDeviceID(MainApp.Instance);
		return mDeviceID;
	}

	protected static String getIMEI(Context ctx)
	{
		try
		{
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// An empty id also falls back to the device id.
			String imei = tm.getDeviceId();
			if (!StoopidHelpers.isNullOrEmpty(imei))
				return imei;
		}
		catch (Exception ex)
		{
			// no permission or no phone
		}
		return getDeviceID();
	}

	protected byte getASProtocolVersion()
	{
		return mProtocolVersion;
	}

	/** The base URL with the host of a 451 redirect when there is one, ending in the EAS path. */
	protected String getBaseURI()
	{
		String base = StoopidHelpers.StringOrEmpty(mBaseURL);
		if (!StoopidHelpers.isNullOrEmpty(mRedirectLocation451))
		{
			int s = base.indexOf("://");
			String rest = s < 0 ? base : base.substring(s + 3);
			int p = rest.indexOf('/');
			base = (s < 0 ? "https://" : base.substring(0, s + 3)) + StoopidHelpers.getHostNameOnly(mRedirectLocation451)
					+ (p < 0 ? "" : rest.substring(p));
		}
		if (!base.endsWith("/"))
			base += "/";
		return base + "Microsoft-Server-ActiveSync";
	}

	/** Rebuilds the URI: plain query up to 12.0, base64 query from 12.1 on. */
	public void refreshURI()
	{
		// Masking undoes the sign of the byte: 140 is stored as -116 and comes back as 140.
		int vers = getASProtocolVersion() & 0xFF;
		String query;
		// Only 2.5 and 12.0 take this branch.
		if (vers < 121)
		{
			query = "Cmd=" + COMMANDS[mCommand] + "&User=" + StoopidHelpers.httpEscape(StoopidHelpers.StringOrEmpty(mUser)) + "&DeviceId="
					+ getDeviceID() + "&DeviceType=" + AccountParameters.CurrentEASDeviceType + getAdditionalCommandOptions();
		}
		else
		{
			try
			{
				// Base64 can hold '+', '/' and '=', so the result is URL-encoded as well.
				query = URLEncoder.encode(Base64.encode(getBase64Query(vers)), "UTF-8");
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new IllegalStateException(ex);
			}
		}
		setURI(URI.create(getBaseURI() + "?" + query));
	}

	// MS-ASHTTP 2.2.1.1.1.1
	private byte[] getBase64Query(int vers)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(vers);
		bos.write(mCommand);
		bos.write(0x09); // locale en-US, little endian
		bos.write(0x04);
		// writeField writes a single length byte, so each field must be under 256 bytes.
		writeField(bos, getDeviceID().getBytes());
		long key = -1;
		try
		{
			// A null or non-numeric key throws here and leaves -1, which is written as a zero
			// length.
			key = Long.parseLong(mPolicyKey);
		}
		catch (Exception ex)
		{
			// no key, or not the uint32 the base64 form can carry
		}
		if (key < 0)
			bos.write(0);
		else
		{
			bos.write(4);
			// Little-endian: key 305419896 (0x12345678) goes out as 78 56 34 12.
			for (int i = 0; i < 4; i++)
				bos.write((int) (key >> (8 * i)) & 0xFF);
		}
		writeField(bos, StoopidHelpers.StringOrEmpty(AccountParameters.CurrentEASDeviceType).getBytes());
		Hashtable<Integer, byte[]> parms = getAdditionalParameters121();
		// Hashtable order is unspecified, so the extra parameters come out in any order, each as a
		// tag byte and a length-prefixed value.
		for (Enumeration<Integer> e = parms.keys(); e.hasMoreElements();)
		{
			Integer tag = e.nextElement();
			bos.write(tag.intValue());
			writeField(bos, parms.get(tag));
		}
		return bos.toByteArray();
	}

	private static void writeField(ByteArrayOutputStream bos, byte[] b)
	{
		bos.write(b.length);
		bos.write(b, 0, b.length);
	}

	protected String getAdditionalCommandOptions()
	{
		return "";
	}

	protected Hashtable<Integer, byte[]> getAdditionalParameters121()
	{
		return new Hashtable<Integer, byte[]>();
	}

	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> hdrs = new Hashtable<String, String>();
		int vers = getASProtocolVersion() & 0xFF;
		// e.g. 141 gives "14.1", 120 gives "12.0" and 25 gives "2.5".
		hdrs.put("MS-ASProtocolVersion", (vers / 10) + "." + (vers % 10));
		hdrs.put("User-Agent", "Windroid");
		if (mPolicyKey != null)
			hdrs.put("X-MS-PolicyKey", mPolicyKey);
		return hdrs;
	}

	/**
	 * The base sends no body; subclasses return bytes here or a file from getRequestFile.
	 */
	public byte[] getRequestBody()
	{
		return null;
	}

	public File getRequestFile()
	{
		return null;
	}
}
