/*
 * Builds a Sync request for a single folder that carries a Fetch command for one ServerId, so the
 * item comes back in full. The folder is wrapped in a one-element list for the ASRequestSync
 * constructor. writeRequest replaces the regular Sync body with Class, current SyncKey,
 * CollectionId, an Options element filled by writeFetchOptions, then Commands with the Fetch.
 * Version subclasses change only writeFetchOptions.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sync Fetch of one whole item of a folder (a mail without truncation, or an event); the answer
 * is read by ASResponseSync like any Sync.
 */
public class ASRequestFetchMessage extends ASRequestSync
{
	protected String mServerId;
	protected Folder mFolder;

	public ASRequestFetchMessage(String BaseURL, String User, String Domain, String ServerId, Folder fld, boolean bTextMode, BaseServiceProvider bsp)
	{
		super(BaseURL, makeList(fld), bsp, null, User, Domain, bTextMode);
		mServerId = ServerId;
		mFolder = fld;
	}

	/**
	 * Static so it can run inside the super call, before any instance field is set.
	 */
	private static ArrayList<Folder> makeList(Folder fld)
	{
		ArrayList<Folder> flds = new ArrayList<Folder>();
		flds.add(fld);
		return flds;
	}

	@Override
	protected void writeRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
	{
		ser.startDocument(null, false);
		ser.setCodePage((byte) 0);
		ser.startTag(CodePages.AirSync.Sync.ordinal(), true);
		ser.startTag(CodePages.AirSync.Collections.ordinal(), true);
		ser.startTag(CodePages.AirSync.Collection.ordinal(), true);
		if (!mFolder.isNotesFolder())
		{
			ser.startTag(CodePages.AirSync.Class.ordinal(), true);
			ser.text(mFolder.getASFolderTypeString());
			ser.endTag();
		}
		ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);
		// A folder that has never synced has no key, so SyncKey 0 is sent instead.
		ser.text(mFolder.ASSyncKey != null ? mFolder.ASSyncKey : "0");
		ser.endTag();
		ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
		ser.text(mFolder.ASFolderID);
		ser.endTag();
		ser.startTag(CodePages.AirSync.Options.ordinal(), true);
		// The folder type decides whether mail options are written. The comparison ignores case,
		// so "email" also counts.
		writeFetchOptions(ser, mFolder.getASFolderTypeString().equalsIgnoreCase("Email"));
		// Subclass versions of writeFetchOptions leave the serializer on another page, so AirSync
		// is restored before Options is closed.
		ser.setCodePageIfChanged((byte) 0);
		ser.endTag();
		ser.startTag(CodePages.AirSync.Commands.ordinal(), true);
		ser.startTag(CodePages.AirSync.Fetch.ordinal(), true);
		ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
		ser.text(mServerId);
		// ServerId, Fetch, Commands, Collection and the outer tags are still open when endDocument
		// is called.
		ser.endDocument();
	}

	/** 2.5: the whole MIME or, in text mode, the whole plain body (truncation code 8 = none). */
	protected void writeFetchOptions(WBXMLSerializer ser, boolean bEmail) throws IOException
	{
		if (!bEmail)
			return;
		// bForceTextMode and mServiceProvider are inherited. MIME is used only when the provider
		// allows it and text mode is off.
		boolean bMime = mServiceProvider.activeSyncMIME() && !bForceTextMode;
		ser.startTag(CodePages.AirSync.MIMESupport.ordinal(), true);
		// Example: with MIME allowed and text mode off, this sends MIMESupport 2 and
		// MIMETruncation 8. With text mode on, it sends MIMESupport 0 and Truncation 8.
		ser.text(bMime ? "2" : "0");
		ser.endTag();
		ser.startTag(bMime ? CodePages.AirSync.MIMETruncation.ordinal() : CodePages.AirSync.Truncation.ordinal(), true);
		ser.text("8");
		ser.endTag();
	}
}
