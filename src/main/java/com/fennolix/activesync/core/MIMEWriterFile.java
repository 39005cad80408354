/*
 * Builds one outgoing mail and streams it to the app's private send file. writeMIMEForSendMail
 * gathers the attachment files and an optional quoted original, then composes the header block. It
 * then writes either a single base64 text entity or a multipart/mixed entity holding the text and
 * each attachment. The files and names lists are filled in step, so index i of one pairs with
 * index i of the other.
 */
package com.fennolix.activesync.core;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * Writes an outgoing mail as RFC 822 MIME to sendmail.txt in the app's files directory. For
 * S/MIME mail the message headers go to sbHeaderIfSMIME instead, so that only the entity is
 * signed or encrypted.
 */
public class MIMEWriterFile
{
	public static final String SENDMAIL_FILE = "sendmail.txt";

	/**
	 * With bDisableSmarts the server does not add the original, so a quoted original is appended
	 * to the body and, for a forward, its downloaded attachments are attached.
	 */
	public boolean writeMIMEForSendMail(MailMessage msg, SQLiteDatabase db, AccountParameters ap, boolean bDisableSmarts, StringBuilder sbHeaderIfSMIME)
	{
		OutputStream out = null;
		try
		{
			boolean bHtml = "HTML".equalsIgnoreCase(msg.BodyFormat);
			String body = StoopidHelpers.StringOrEmpty(msg.Body);
			ArrayList<File> files = new ArrayList<File>();
			ArrayList<String> names = new ArrayList<String>();
			if (!StoopidHelpers.isNullOrEmpty(msg.AttachmentList))
				for (String path : msg.AttachmentList.split("\n"))
					addFile(files, names, new File(path.trim()), null);
			MailMessage org = null;
			// The original is looked up only when all three conditions hold; if it is not found,
			// the body goes out as typed.
			if (bDisableSmarts && msg.QuoteOriginal && msg.OriginalMessageID != null)
				org = MailMessage.getMessageForMessageID(db, msg.OriginalMessageID);
			if (org != null)
			{
				String orgBody = StoopidHelpers.StringOrEmpty(org.Body);
				body += bHtml ? "<br><hr>" + org.getHTMLFormattedHeader() + orgBody
						: "\r\n\r\n-----Original Message-----\r\n" + org.getFormattedHeader() + orgBody;
				ArrayList<AttachmentInfo> orgAtts = MailMessage.getAttachments(org.AttachmentList);
				// Only a forward carries the original's attachments, each under its stored
				// AttachmentName rather than the name of the file on disk.
				if (msg.SendAction == MailMessage.MSG_SEND_ACTION_FORWARD && orgAtts != null)
				{
					BaseServiceProvider bsp = new BaseServiceProvider();
					for (AttachmentInfo ai : orgAtts)
						addFile(files, names, new File(bsp.makeAttachmentPath(org, ai.AttachmentID)), ai.AttachmentName);
				}
			}

			StringBuilder hdr = new StringBuilder();
			addHeader(hdr, "From", addresses(StoopidHelpers.isNullOrEmpty(msg.StrFrom) ? ap.EmailAddress : msg.StrFrom));
			addHeader(hdr, "To", addresses(msg.StrTo));
			addHeader(hdr, "Cc", addresses(msg.StrCC));
			addHeader(hdr, "Bcc", addresses(msg.StrBCC));
			addHeader(hdr, "Reply-To", addresses(msg.ReplyTo));
			// The 9 is the length of "Subject: ", so folding counts the header name.
			addHeader(hdr, "Subject", EncoderUtil.encodeIfNecessary(StoopidHelpers.StringOrEmpty(msg.Subject), EncoderUtil.Usage.TEXT_TOKEN, 9));
			addHeader(hdr, "Date", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
			// Normal importance writes no header; any other value that is not high is written as
			// Low.
			if (msg.Importance != MailMessage.IMPORTANCE_NORMAL)
				addHeader(hdr, "Importance", msg.Importance == MailMessage.IMPORTANCE_HIGH ? "High" : "Low");
			hdr.append("MIME-Version: 1.0\r\n");

			out = MainApp.Instance.openFileOutput(SENDMAIL_FILE, 0);
			// For S/MIME the file starts at the entity's Content-Type and holds just the part to
			// sign or encrypt; otherwise the Content-Type below continues the header block.
			if (msg.isSMIME())
				sbHeaderIfSMIME.append(hdr);
			else
				write(out, hdr.toString());
			// The body is always base64 of its UTF-8 bytes, and the blank line ends the entity's
			// headers.
			String text = "Content-Type: text/" + (bHtml ? "html" : "plain") + "; charset=utf-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
					+ base64Lines(body.getBytes("UTF-8"));
			if (files.size() == 0)
				write(out, text);
			else
			{
				// Base64 lines never contain a dash, so the delimiter lines cannot occur inside an
				// encoded part.
				String boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
				write(out, "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n--" + boundary + "\r\n" + text);
				for (int i = 0; i < files.size(); i++)
				{
					String type = URLConnection.guessContentTypeFromName(names.get(i));
					// Non-ASCII names become MIME encoded words so they fit inside the quoted name
					// and filename parameters.
					String name = EncoderUtil.encodeIfNecessary(names.get(i), EncoderUtil.Usage.WORD_ENTITY, 0);
					write(out, "--" + boundary + "\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "; name=\"" + name
							+ "\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"" + name + "\"\r\n\r\n"
							+ base64Lines(readFile(files.get(i))));
				}
				write(out, "--" + boundary + "--\r\n");
			}
			return true;
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception writing MIME for send mail", ex);
			return false;
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Missing files are logged and skipped, so the mail is sent without them; file and name are
	 * added together to keep the two lists aligned.
	 */
	private static void addFile(ArrayList<File> files, ArrayList<String> names, File f, String name)
	{
		if (f.isFile())
		{
			files.add(f);
			names.add(name == null ? f.getName() : name);
		}
		else
			CallLogger.Log("Attachment not found, not sent: " + f);
	}

	/**
	 * Returns null when the list is empty or yields no addresses, so addHeader drops the header. A
	 * display name equal to the address is left out; otherwise the encoded name precedes the
	 * address in angle brackets, and entries are joined by a comma and a space.
	 */
	private static String addresses(String list)
	{
		ArrayList<Addressee> adds = StoopidHelpers.isNullOrEmpty(list) ? null : Addressee.ParseAddresses(list);
		if (adds == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (Addressee a : adds)
		{
			if (sb.length() > 0)
				sb.append(", ");
			if (!StoopidHelpers.isNullOrEmpty(a.Name) && !a.Name.equals(a.Email))
				sb.append(EncoderUtil.encodeAddressDisplayName(a.Name)).append(" <").append(a.Email).append('>');
			else
				sb.append(a.Email);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static void addHeader(StringBuilder hdr, String name, String value)
	{
		if (value != null)
			hdr.append(name).append(": ").append(value).append("\r\n");
	}

	/**
	 * Removing every CR before turning each LF into CRLF gives CRLF line ends whether the encoder
	 * emits LF or CRLF, without doubling any CR.
	 */
	private static String base64Lines(byte[] data)
	{
		return Base64.encode(data, true).replace("\r", "").replace("\n", "\r\n");
	}

	private static void write(OutputStream out, String s) throws Exception
	{
		out.write(s.getBytes("UTF-8"));
	}

	private static byte[] readFile(File f) throws Exception
	{
		byte[] data = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		try
		{
			// The loop runs because read may return fewer bytes than asked; it stops at a full
			// buffer or at end of stream.
			int off = 0;
			for (int n; off < data.length && (n = fis.read(data, off, data.length - off)) > 0;)
				off += n;
		}
		finally
		{
			fis.close();
		}
		return data;
	}
}
