/*
 * Serializes a MoveItems request for one item: its server id, the folder it is in and the folder
 * to move it to, each written as given. Writing errors are logged and give a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;

/**
 * MoveItems: one item from its folder to another. The answer is not parsed; HTTP 200 is success.
 */
public class ASRequestMoveItem extends ActiveSyncRequestBase
{
	String mSrcMsgId;
	String mSrcFldId;
	String mDstFldId;

	/**
	 * Argument order is item, source folder, destination folder; the constructor does not check
	 * the values.
	 */
	public ASRequestMoveItem(String BaseURL, String SrcMsgId, String SrcFldId, String DstFldId, String User, String Domain)
	{
		super((byte) 13, BaseURL, User, Domain);
		mSrcMsgId = SrcMsgId;
		mSrcFldId = SrcFldId;
		mDstFldId = DstFldId;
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
			ser.setCodePage((byte) 5);
			ser.startTag(CodePages.Move.MoveItems.ordinal(), true);
			ser.startTag(CodePages.Move.Move.ordinal(), true);
			// Inside Move the tag order is SrcMsgId, SrcFldId, DstFldId, the same order as the
			// arguments.
			ser.startTag(CodePages.Move.SrcMsgId.ordinal(), true);
			ser.text(mSrcMsgId);
			ser.endTag();
			ser.startTag(CodePages.Move.SrcFldId.ordinal(), true);
			ser.text(mSrcFldId);
			ser.endTag();
			ser.startTag(CodePages.Move.DstFldId.ordinal(), true);
			ser.text(mDstFldId);
			// DstFldId, Move and MoveItems are still open when endDocument is called.
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming MoveItems request", e);
		}
		return null;
	}
}
