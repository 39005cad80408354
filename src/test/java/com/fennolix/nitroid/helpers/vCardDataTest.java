/*
 * Reads vCard text into a Contact with BaseContentFile.parseContactData and checks the name parts,
 * department, typed phones and second e-mail. It also checks the address, the quoted-printable
 * note and the birthday, and that a broken line is skipped. It then serialises the card with
 * vCardData.getSerializedCard and reads it back, so non-ASCII names, escaped note text and photo
 * bytes must survive.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.*;

import com.fennolix.data.appobjects.Contact;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class vCardDataTest {

	static Contact read(String vcf) {
		// files are read as ISO-8859-1 and re-decoded where CHARSET=UTF-8 says so
		return BaseContentFile.parseContactData(new InputStreamReader(
				new ByteArrayInputStream(vcf.getBytes(StandardCharsets.UTF_8)), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void readsCardSkippingBadLineAndWritesItBack() {
		Contact c = read("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;John;Q;Dr.;Jr.\r\nFN:Dr. John Q Doe Jr.\r\n"
				+ "ORG:Acme Inc;Sales\r\nTEL;WORK;VOICE:+1 555 0100\r\nTEL;CELL:+1 555 0199\r\nTEL;TYPE=HOME,FAX:+1 555 0111\r\n"
				+ "EMAIL;INTERNET:john@acme.example\r\nEMAIL;INTERNET:jd@home.example\r\nthis line is broken\r\n"
				+ "ADR;WORK:;;1 Main St;Springfield;IL;62701;USA\r\nNOTE;ENCODING=QUOTED-PRINTABLE:Likes=20coffee\r\n"
				+ "BDAY:1980-05-17\r\nEND:VCARD\r\n");
		assertEquals("Doe", c.LastName);
		assertEquals("John", c.FirstName);
		assertEquals("Jr.", c.Suffix);
		// The second component of ORG becomes the department.
		assertEquals("Sales", c.Department);
		assertEquals("+1 555 0100", c.WPhone);
		assertEquals("+1 555 0199", c.MPhone);
		// Parameters in the TYPE=HOME,FAX style are read as well as bare 2.1 parameters such as
		// WORK;VOICE.
		assertEquals("+1 555 0111", c.HFax);
		assertEquals("jd@home.example", c.Email2);
		// The ADR components after the two empty leading ones are joined with newlines.
		assertEquals("1 Main St\nSpringfield\nIL\n62701\nUSA", c.WAddress);
		assertEquals("Likes coffee", c.Note);
		assertNotNull(c.Birthday);

		c.FullName = "Jürgen Ünal";
		// A newline, semicolon and comma all need escaping in vCard values, so this note tests the
		// writer's escaping.
		c.Note = "Line1\nsemi;colon, comma";
		// Byte 250 is above 127, so the check shows the photo encoding keeps high bytes.
		c.Photo = new byte[] { 1, 2, 3, (byte) 250 };
		Contact back = read(vCardData.getSerializedCard(c));
		assertEquals("Jürgen Ünal", back.FullName);
		assertEquals(c.Note, back.Note);
		assertEquals(c.WAddress, back.WAddress);
		assertEquals(c.HFax, back.HFax);
		assertEquals(c.Birthday, back.Birthday);
		assertArrayEquals(c.Photo, back.Photo);
	}
}
