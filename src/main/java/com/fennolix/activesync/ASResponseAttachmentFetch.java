/*
 * Saves one attachment from an ItemOperations answer while it streams in. Only the Data under
 * Properties is streamed. startOpaqueProcessing opens the target file, optionally wrapped in a
 * cryptor; processOpaqueBytes decodes whole base64 groups and writes them; endOpaqueProcessing
 * decodes the rest and closes the file. After every write, progress is reported to
 * AttachmentManager under the attachment id.
 */
package com.fennolix.activesync;

import com.fennolix.attachments.AttachmentManager;
import com.fennolix.crypto.ICryptor;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ItemOperations answer carrying one attachment: its base64 Data is decoded while it streams in
 * and written to the target file, encrypted when the policy asks or the mail is IRM protected.
 */
public class ASResponseAttachmentFetch extends ActiveSyncResponseBase
{
	private String mAttachmentId;
	private String mPath;
	private boolean bIRMProtected;
	private FileOutputStream mOut = null;
	private ICryptor mCrypt = null;
	/**
	 * Holds base64 characters not yet decoded, at most three between chunks.
	 */
	private StringBuilder mPending = new StringBuilder();
	private int mWritten = 0;

	/** path: "attachment id\ntarget file". */
	public ASResponseAttachmentFetch(String path, boolean irmProtected)
	{
		// The path is split at the first newline. A path without one makes indexOf return -1 and
		// substring throw.
		int nl = path.indexOf('\n');
		mAttachmentId = path.substring(0, nl);
		mPath = path.substring(nl + 1);
		bIRMProtected = irmProtected;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 20);
	}

	@Override
	protected boolean isStreamableField(String currentStack)
	{
		return currentStack.endsWith("Properties/Data");
	}

	@Override
	protected void startOpaqueProcessing(String currentStack) throws IOException
	{
		// The file is encrypted when the mail is IRM protected or the storage policy requires it
		// for this path. The real file name also depends on the IRM flag.
		boolean bEncrypt = bIRMProtected || PolicyManager.polRequireStorageCardEncryption(mPath);
		File fl = new File(SecurityConfig.getRealAttachmentName(mPath, bIRMProtected));
		// The target folder may not exist yet.
		fl.getParentFile().mkdirs();
		mOut = new FileOutputStream(fl);
		mCrypt = bEncrypt ? SecurityConfig.getCryptor(fl) : null;
		if (mCrypt != null)
			mCrypt.beginWriting(mOut);
		mPending.setLength(0);
		mWritten = 0;
		AttachmentManager.setDownloadedSize(mAttachmentId, 0);
	}

	@Override
	protected void processOpaqueBytes(String currentStack, byte[] buffer, int iread) throws IOException
	{
		for (int i = 0; i < iread; i++)
		{
			// Each byte is taken as one character, and whitespace such as base64 line breaks is
			// dropped.
			char c = (char) (buffer[i] & 0xFF);
			if (!Character.isWhitespace(c))
				mPending.append(c);
		}
		// only whole 4-character groups can be decoded
		int usable = mPending.length() - mPending.length() % 4;
		// Example: 10 pending characters give 8 usable ones, decoded to 6 bytes, and the other 2
		// wait for the next chunk.
		if (usable > 0)
		{
			write(Base64.decode(mPending.substring(0, usable)));
			mPending.delete(0, usable);
		}
	}

	@Override
	protected void endOpaqueProcessing(String currentStack) throws IOException
	{
		try
		{
			// Any remaining characters (fewer than four) are decoded as a last short group.
			if (mPending.length() > 0)
				write(Base64.decode(mPending.toString()));
			// The cryptor is ended before the file stream is flushed and closed.
			if (mCrypt != null)
				mCrypt.endWriting();
			mOut.flush();
			mOut.close();
			CallLogger.Log("Saved attachment " + mAttachmentId + " (" + mWritten + " bytes)");
		}
		finally
		{
			mOut = null;
			// This runs even when decoding or closing throws, so the attachment is marked complete
			// in either case.
			AttachmentManager.setComplete(mAttachmentId);
		}
	}

	private void write(byte[] data) throws IOException
	{
		if (mCrypt != null)
			mCrypt.writeBytes(data, data.length);
		else
			mOut.write(data);
		mWritten += data.length;
		AttachmentManager.setDownloadedSize(mAttachmentId, mWritten);
	}
}
