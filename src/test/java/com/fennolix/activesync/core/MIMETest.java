/*
 * Robolectric test that writes an outgoing message to the MIME send file with MIMEWriterFile and
 * parses it back with JamesParser. It checks the encoded subject, the recipient, the plain-text
 * body and two attachments.
 */
package com.fennolix.activesync.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MIMETest
{
	@Test
	public void messageWithBodyAndTwoAttachmentsIsWrittenAndReadBack() throws Exception
	{
		File dir = MainApp.Instance.getCacheDir();
		// The binary attachment holds a zero byte, 0xFF, LF and CR, which a text-only encoding
		// would alter, so it checks a byte-exact transfer.
		byte[] csv = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8), bin = { 0, 1, (byte) 0xFF, 10, 13 };
		File f1 = new File(dir, "report.csv"), f2 = new File(dir, "raw.bin");
		Files.write(f1.toPath(), csv);
		Files.write(f2.toPath(), bin);
		MailMessage out = new MailMessage();
		out.StrTo = "\"Bob Brown\" <bob@example.com>";
		out.Subject = "Zahlen für Q4";
		// A non-ASCII subject and a CRLF body must both come back unchanged.
		out.setBody("Hello Bob,\r\nsee attached.");
		out.BodyFormat = "Text";
		// Attachments are listed as file paths separated by newlines.
		out.AttachmentList = f1.getPath() + "\n" + f2.getPath();
		AccountParameters ap = new AccountParameters();
		ap.init();
		ap.EmailAddress = "alice@example.com";
		assertTrue(new MIMEWriterFile().writeMIMEForSendMail(out, TestAccount.db(), ap, false, new StringBuilder()));

		String raw = new String(Files.readAllBytes(MainApp.Instance.getFileStreamPath(MIMEWriterFile.SENDMAIL_FILE).toPath()), StandardCharsets.UTF_8);
		MIMEReader rd = JamesParser.parse(raw);
		assertEquals("Zahlen für Q4", rd.getHeader("subject"));
		assertTrue(rd.getHeader("to").endsWith("<bob@example.com>"));
		StringBuilder type = new StringBuilder();
		assertEquals("Hello Bob,\r\nsee attached.", rd.extractEML(type));
		assertEquals("text/plain", type.toString());
		MailMessage in = new MailMessage();
		// A row id is set because saveAttachments stores files under paths built from the message;
		// makeAttachmentPath with the same message finds them again.
		in._id = 7;
		rd.saveAttachments(in, true);
		assertEquals(2, in.AttachmentCount);
		BaseServiceProvider bsp = new BaseServiceProvider();
		// Attachments come back named MIME0 and MIME1, in the order they were listed.
		assertArrayEquals(csv, Files.readAllBytes(new File(bsp.makeAttachmentPath(in, "MIME0")).toPath()));
		assertArrayEquals(bin, Files.readAllBytes(new File(bsp.makeAttachmentPath(in, "MIME1")).toPath()));
	}
}
