/*
 * Exercises the string utilities in StoopidHelpers. It covers the keyed cipher round trip and its
 * null results for a wrong key, altered data or absent data. It checks that phone, web and mail
 * linking leaves dates, tag attributes and existing anchors alone. It also runs several small
 * formatting, parsing and decoding helpers through their edge branches.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoopidHelpersTest
{
	@Test
	public void cipherReadsBackOnlyWithItsKeyAndIntactData()
	{
		byte[] enc = StoopidHelpers.encrypt("Grüße 123", "key-1");
		assertEquals("Grüße 123", StoopidHelpers.decrypt(enc, "key-1"));
		// A wrong key yields null rather than garbage text or an exception.
		assertNull(StoopidHelpers.decrypt(enc, "key-2"));
		// Flipping one bit of byte 20 must also give null, so altered ciphertext is rejected and
		// not just a wrong key.
		enc[20] ^= 1;
		assertNull(StoopidHelpers.decrypt(enc, "key-1"));
		// Arbitrary bytes and a null array both read back as null.
		assertNull(StoopidHelpers.decrypt(new byte[40], "key-1"));
		assertNull(StoopidHelpers.decrypt(null, "key-1"));
		// The one-argument encrypt and decrypt pair round-trips without a caller-supplied key.
		assertEquals("pw", StoopidHelpers.decrypt(StoopidHelpers.encrypt("pw")));
	}

	@Test
	public void linksPhonesAddressesButNotDatesTagsOrExistingLinks()
	{
		String html = StoopidHelpers.linkifyString("Call +1 (555) 010-0199 on 2026-12-15, see www.example.com or "
				+ "ann@example.com <img src=\"x-5550100199.png\"> <a href=\"y\">555 0100 999</a>");
		assertTrue(html, html.contains("<a href=\"tel:+1 (555) 010-0199\">+1 (555) 010-0199</a>"));
		assertTrue(html, html.contains("<a href=\"http://www.example.com\">www.example.com</a>"));
		assertTrue(html, html.contains("<a href=\"mailto:ann@example.com\">ann@example.com</a>"));
		assertTrue(html, html.contains(" 2026-12-15,"));
		// Digits inside an img attribute and inside an existing anchor are not linked a second
		// time.
		assertTrue(html, html.contains("<img src=\"x-5550100199.png\"> <a href=\"y\">555 0100 999</a>"));

		String fixed = StoopidHelpers.fixupPhoneHighlights("<a href=\"tel:12-34\">12-34</a> <a href=\"tel:+1 (555) 010-0199\">me</a>", true);
		// A tel link whose number is as short as 12-34 is unwrapped to plain text. The other link
		// keeps its text, and its href is reduced to + and digits.
		assertEquals("12-34 <a href=\"tel:+15550100199\">me</a>", fixed);
	}

	@Test
	public void textAndHtmlFormattingBranches()
	{
		// URLs in angle brackets are dropped, and a cid reference keeps only the part before @,
		// inside square brackets.
		assertEquals("See site and [logo.png]", StoopidHelpers.removeTelAndHTTPTagsReplaceCID("See site<http://x.org/a> and [cid:logo.png@01D2]"));
		assertEquals("plain", StoopidHelpers.HTMLWrap("TEXT", "plain", "color:red"));
		// Text already starting with <html> is returned unchanged. The type check ignores case,
		// since lowercase html still gets wrapped, with the style placed on body.
		assertEquals("<html>x</html>", StoopidHelpers.HTMLWrap("HTML", "<html>x</html>", null));
		assertTrue(StoopidHelpers.HTMLWrap("html", "<b>x</b>", "color:red").endsWith("<body style=\"color:red\"><b>x</b></body></html>"));
		// 11, 12, 13 and 111 take th even though they end in 1, 2 or 3, while 21, 22 and 103 take
		// st, nd and rd.
		assertEquals("11th 12th 13th 21st 22nd 103rd 111th", StoopidHelpers.formatNumberSuffix(11) + " " + StoopidHelpers.formatNumberSuffix(12) + " "
				+ StoopidHelpers.formatNumberSuffix(13) + " " + StoopidHelpers.formatNumberSuffix(21) + " " + StoopidHelpers.formatNumberSuffix(22) + " "
				+ StoopidHelpers.formatNumberSuffix(103) + " " + StoopidHelpers.formatNumberSuffix(111));
		assertEquals("mail.example.org:8443", StoopidHelpers.getHostNameOnly(" https://mail.example.org:8443/Microsoft-Server-ActiveSync"));
		assertEquals("Grüße", StoopidHelpers.decodeMIMEHeader("=?UTF-8?Q?Gr=C3=BC=C3=9Fe?="));
		// Non-ASCII characters become decimal entities, and a surrogate pair becomes one entity
		// for its code point, not two.
		assertEquals("&#252;&#128512;!", StoopidHelpers.fixupMBCS("ü\uD83D\uDE00!"));
		assertTrue(StoopidHelpers.getBool(" TRUE ") && StoopidHelpers.getBool("1") && !StoopidHelpers.getBool("yes"));
		// Text that does not parse as a number gives the default.
		assertEquals(7, StoopidHelpers.getIntOrDefault("x", 7));
	}
}
