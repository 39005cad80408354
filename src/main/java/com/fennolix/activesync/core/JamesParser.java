/*
 * Builds a MIMEReader from raw MIME text by walking mime4j's parsed entity tree depth-first. The
 * top-level headers are copied first, then each leaf goes to the HTML body, the text body or the
 * attachment list in document order, so "first" means first in that walk. Any failure while
 * parsing or copying is logged and yields null, never a partly filled reader.
 */
package com.fennolix.activesync.core;

import com.fennolix.nitroid.helpers.CallLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.SingleBody;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.message.DefaultMessageWriter;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;

/**
 * Reads a full MIME message with Apache James mime4j into a MIMEReader: the first text/html and
 * text/plain parts that are not attachments are the bodies, every other leaf part (and an
 * attached message) is an attachment.
 */
public class JamesParser
{
	/** Null when the text cannot be parsed. */
	public static MIMEReader parse(String rawMime)
	{
		if (rawMime == null)
			return null;
		try
		{
			DefaultMessageBuilder builder = new DefaultMessageBuilder();
			// Permissive settings and a silent decode monitor let malformed headers or encodings
			// through, so one bad spot does not abort the whole message.
			builder.setMimeEntityConfig(MimeConfig.PERMISSIVE);
			builder.setDecodeMonitor(DecodeMonitor.SILENT);
			// The string is encoded back to UTF-8 bytes, so mime4j sees any 8-bit content in that
			// encoding.
			Message msg = builder.parseMessage(new ByteArrayInputStream(rawMime.getBytes("UTF-8")));
			MIMEReader res = new MIMEReader();
			// addHeader keeps only the first value of a repeated header name.
			for (Field f : msg.getHeader().getFields())
				res.addHeader(f.getName(), f.getBody());
			addEntity(res, msg.getBody(), msg);
			return res;
		}
		catch (Exception ex)
		{
			CallLogger.Log("MIME parse failed: " + ex.getMessage());
			return null;
		}
	}

	private static void addEntity(MIMEReader res, Body body, Entity e) throws IOException
	{
		if (body instanceof Multipart)
		{
			// Nested multiparts are visited in order, so alternative and related parts all end up
			// in one flat result.
			for (Entity part : ((Multipart) body).getBodyParts())
				addEntity(res, part.getBody(), part);
			return;
		}
		boolean bAttachment = e.getFilename() != null || "attachment".equalsIgnoreCase(e.getDispositionType());
		// Once mHtml is set, a later HTML part that is not an attachment fails this test and falls
		// through to the attachment branch; text/plain works the same way.
		if (!bAttachment && body instanceof TextBody && e.getMimeType().equalsIgnoreCase("text/html") && res.mHtml == null)
			res.mHtml = readText((TextBody) body);
		else if (!bAttachment && body instanceof TextBody && e.getMimeType().equalsIgnoreCase("text/plain") && res.mText == null)
			res.mText = readText((TextBody) body);
		else
		{
			MIMEReader.Part p = new MIMEReader.Part();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// An attached message is written back out whole so it can be saved as its own .eml.
			if (body instanceof Message)
				new DefaultMessageWriter().writeMessage((Message) body, bos);
			else
				((SingleBody) body).writeTo(bos);
			p.data = bos.toByteArray();
			p.name = e.getFilename() != null ? e.getFilename()
					: "attachment" + (res.mAttachments.size() + 1) + (body instanceof Message ? ".eml" : "");
			Field cid = e.getHeader().getField("Content-ID");
			if (cid != null)
				p.contentId = cid.getBody().replaceAll("[<>\\s]", "");
			res.mAttachments.add(p);
		}
	}

	private static String readText(TextBody body) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		Reader rd = body.getReader();
		char[] buf = new char[4096];
		// read returns -1 at the end; a return of 0 just loops again.
		for (int n = rd.read(buf); n >= 0; n = rd.read(buf))
			sb.append(buf, 0, n);
		rd.close();
		return sb.toString();
	}
}
