/*
 * Checks the WBXML codec both ways against hand-built byte documents. WBXMLSerializer must write
 * exactly the expected bytes for a Sync request and a SendMail, and WBXMLPullParser, read through
 * CodePageHelper the way the app reads responses, must turn them back into tag paths with their
 * text. The b helper builds the expected documents, and malformed or truncated input must be
 * refused with XmlPullParserException.
 */
package com.fennolix.wbxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.fennolix.activesync.codepages.CodePageHelper;
import com.fennolix.activesync.codepages.CodePages.AirSync;
import com.fennolix.activesync.codepages.CodePages.AirSyncBase;
import com.fennolix.activesync.codepages.CodePages.ComposeMail;
import com.fennolix.activesync.codepages.CodePages.Email;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParserException;

// The codec needs no app; a plain Application keeps the test independent of MainApp.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WBXMLTest
{
  /**
   * Path prefix of every leaf in the Sync document.
   */
  private static final String C = "Sync/Collections/Collection/";
  /**
   * Non-ASCII on purpose: 13 bytes of UTF-8 for 11 characters, so byte and character counts differ
   * and a character straddles the 5-byte read chunks.
   */
  private static final String BODY = "Grüße, Welt";

  // Tokens from MS-ASWBXML: AirSync page 0, Email page 2, AirSyncBase page 17 (0x11)
  private static final byte[] SYNC = b(0x03, 0x01, 0x6A, 0x00, 0x00, 0x00,
      0x45, 0x5C, 0x4F,                                       // Sync Collections Collection
      0x50, "Email", 0x01, 0x4B, "1", 0x01, 0x52, "5", 0x01,  // Class SyncKey CollectionId
      0x1E, 0x13, 0x55, "5", 0x01,                            // DeletesAsMoves GetChanges WindowSize
      0x57, 0x58, "3", 0x01, 0x62, "2", 0x01, 0x01,           // Options{FilterType MIMESupport}
      0x56, 0x48, 0x4D, "5:1", 0x01, 0x5D,                    // Commands Change ServerId ApplicationData
      0x00, 0x02, 0x55, "1", 0x01, 0x01, 0x01,                // email:Read
      0x00, 0x00, 0x47, 0x4C, "c1", 0x01, 0x5D,               // Add ClientId ApplicationData
      0x00, 0x11, 0x4A, 0x46, "1", 0x01, 0x4B, BODY,          // airsyncbase:Body Type Data
      0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01);
  // ComposeMail page 21 (0x15): SendMail{ClientId, SaveInSentItems, MIME OPAQUE of 128 bytes}
  private static final byte[] MIME = new byte[128];
  private static final byte[] SENDMAIL = b(0x03, 0x01, 0x6A, 0x00, 0x00, 0x15,
      0x45, 0x51, "7", 0x01, 0x08, 0x50, 0xC3, 0x81, 0x00, MIME, 0x01, 0x01);

  @Test
  public void serializerWritesSpecBytes() throws Exception
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    WBXMLSerializer ser = new WBXMLSerializer();
    ser.setOutput(bos, "UTF-8");
    // Writes the four header bytes that read later expects one token at a time.
    ser.startDocument(null, false);
    // The expected bytes keep this switch to page 0 right after the header, so the serializer must
    // not drop it as redundant.
    ser.setCodePage((byte) 0);
    // The second argument says whether the element gets content: true leaves it open until endTag,
    // false writes an empty element that needs no endTag.
    ser.startTag(AirSync.Sync.ordinal(), true);
    ser.startTag(AirSync.Collections.ordinal(), true);
    ser.startTag(AirSync.Collection.ordinal(), true);
    leaf(ser, AirSync.Class, "Email");
    leaf(ser, AirSync.SyncKey, "1");
    leaf(ser, AirSync.CollectionId, "5");
    ser.startTag(AirSync.DeletesAsMoves.ordinal(), false);
    ser.startTag(AirSync.GetChanges.ordinal(), false);
    leaf(ser, AirSync.WindowSize, "5");
    ser.startTag(AirSync.Options.ordinal(), true);
    leaf(ser, AirSync.FilterType, "3");
    leaf(ser, AirSync.MIMESupport, "2");
    ser.endTag();
    ser.startTag(AirSync.Commands.ordinal(), true);
    ser.startTag(AirSync.Change.ordinal(), true);
    leaf(ser, AirSync.ServerId, "5:1");
    ser.startTag(AirSync.ApplicationData.ordinal(), true);
    // IfChanged writes a switch only when the page differs from the current one.
    ser.setCodePageIfChanged((byte) 2);
    leaf(ser, Email.Read, "1");
    ser.endTag();
    ser.endTag();
    // Back to page 0 after two closes; the second call must write nothing, as the expected bytes
    // carry a single switch here.
    ser.setCodePageIfChanged((byte) 0);
    ser.setCodePageIfChanged((byte) 0);
    ser.startTag(AirSync.Add.ordinal(), true);
    leaf(ser, AirSync.ClientId, "c1");
    ser.startTag(AirSync.ApplicationData.ordinal(), true);
    ser.setCodePage((byte) 17);
    ser.startTag(AirSyncBase.Body.ordinal(), true);
    leaf(ser, AirSyncBase.Type, "1");
    leaf(ser, AirSyncBase.Data, BODY);
    // No endTag for Data's parents: endDocument must close every element still open, Body up to
    // Sync.
    ser.endDocument();
    assertArrayEquals(SYNC, bos.toByteArray());

    // The serializer is reused; startDocument must start afresh, with no open tags or page left
    // from the first document.
    bos.reset();
    ser.startDocument(null, false);
    ser.setCodePage((byte) 21);
    ser.startTag(ComposeMail.SendMail.ordinal(), true);
    leaf(ser, ComposeMail.ClientId, "7");
    ser.startTag(ComposeMail.SaveInSentItems.ordinal(), false);
    ser.startTag(ComposeMail.MIME.ordinal(), true);
    // Written as opaque data with its length, not as a string.
    ser.blob(MIME);
    ser.endDocument();
    assertArrayEquals(SENDMAIL, bos.toByteArray());
  }

  @Test
  public void parserReadsBackPaths() throws Exception
  {
    // Empty tags come back with empty values, and Data arrives in three chunks.
    assertEquals(Arrays.asList(C + "Class=Email", C + "SyncKey=1", C + "CollectionId=5",
        C + "DeletesAsMoves=", C + "GetChanges=", C + "WindowSize=5", C + "Options/FilterType=3",
        C + "Options/MIMESupport=2", C + "Commands/Change/ServerId=5:1",
        C + "Commands/Change/ApplicationData/Read=1", C + "Commands/Add/ClientId=c1",
        C + "Commands/Add/ApplicationData/Body/Type=1",
        C + "Commands/Add/ApplicationData/Body/Data=" + BODY + " in 3"), read(SYNC));
    // The 128 zero bytes of MIME come back as 256 hex digits.
    assertEquals(Arrays.asList("SendMail/ClientId=7", "SendMail/SaveInSentItems=",
        "SendMail/MIME#" + new String(new char[256]).replace('\0', '0')), read(SENDMAIL));
    // A reserved token (Calendar 0x2B) is named so that ActiveSyncResponseBase skips it
    assertEquals(Arrays.asList("Attendees/unused2B="),
        read(b(0x03, 0x01, 0x6A, 0x00, 0x00, 0x04, 0x47, 0x2B, 0x01)));
  }

  @Test
  public void misTokenedOrTruncatedDocumentRefused() throws Exception
  {
    // AirSync ends at 0x29, page 3 is not used, END with no open tag, attributes
    for (byte[] doc : new byte[][] { b(0x03, 0x01, 0x6A, 0x00, 0x45, 0x6A, 0x01, 0x01),
        b(0x03, 0x01, 0x6A, 0x00, 0x00, 0x03, 0x45, 0x01), b(0x03, 0x01, 0x6A, 0x00, 0x45, 0x01, 0x01),
        b(0x03, 0x01, 0x6A, 0x00, 0xC5, 0x01) })
      assertThrows(XmlPullParserException.class, () -> read(doc));
    // Every proper prefix, the empty one included, must be refused: running out in the header, a
    // string, opaque data or with tags open must throw, not end with -1.
    for (byte[] doc : new byte[][] { SYNC, SENDMAIL })
      for (int cut = 0; cut < doc.length; cut++)
      {
        byte[] part = Arrays.copyOf(doc, cut);
        assertThrows("cut at " + cut, XmlPullParserException.class, () -> read(part));
      }
  }

  private static void leaf(WBXMLSerializer ser, Enum<?> tag, String text) throws Exception
  {
    ser.startTag(tag.ordinal(), true);
    ser.text(text);
    ser.endTag();
  }

  // Reads a document the way ActiveSyncResponseBase does: path=text, empty tags as path/Name=,
  // opaque data as path#hex; Data strings in chunks of 5 bytes ("in" chunk count).
  private static List<String> read(byte[] doc) throws Exception
  {
    WBXMLPullParser pp = new WBXMLPullParser();
    pp.setInput(new ByteArrayInputStream(doc), "UTF-8");
    for (int h : new int[] { 0x03, 0x01, 0x6A, 0x00 })
      assertEquals(h, pp.next());
    // Holds the current page and the open-tag path; read feeds it every switch, start and end.
    CodePageHelper cp = new CodePageHelper((byte) 0);
    List<String> out = new ArrayList<String>();
    for (int t = pp.next(); t != -1; t = pp.next())
    {
      // A 0x00 token is a page switch and the byte after it is the new page.
      if (t == 0x00)
        cp.setCodePage((byte) pp.next());
      else if (t == 0x01)
        cp.popTag();
      else if (t == 0x03 && cp.getCurrentStack().endsWith("/Data"))
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[5];
        int chunks = 0;
        // Each call fills up to 5 bytes, stopping at the string's terminating zero; 0 or less ends
        // the string.
        for (int n; (n = pp.readBufferTillZeroOrMax(buf, 5)) > 0; chunks++)
          bos.write(buf, 0, n);
        out.add(cp.getCurrentStack() + "=" + bos.toString("UTF-8") + " in " + chunks);
      }
      else if (t == 0x03)
        out.add(cp.getCurrentStack() + "=" + pp.nextText());
      else if (t == 0xC3)
      {
        // The opaque length uses 7 bits per byte, the high bit set on all but the last: 0x81 then
        // 0x00 gives 1, then 1 << 7 | 0 = 128.
        int len = 0, c;
        do
          len = len << 7 | ((c = pp.next()) & 0x7F);
        while ((c & 0x80) != 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
          sb.append(String.format("%02x", pp.next()));
        out.add(cp.getCurrentStack() + "#" + sb);
      }
      else
      {
        // Any other token is a tag; a non-null return names a content-less tag, listed with an
        // empty value under the current path.
        String empty = cp.pushTag((byte) t);
        if (empty != null)
          out.add(cp.getCurrentStack() + "/" + empty + "=");
      }
    }
    return out;
  }

  // Integers are single bytes, byte arrays are copied, strings become STR_I (03, UTF-8, 00).
  private static byte[] b(Object... parts)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (Object p : parts)
    {
      if (p instanceof Integer)
        bos.write((Integer) p);
      else if (p instanceof byte[])
        bos.write((byte[]) p, 0, ((byte[]) p).length);
      else
      {
        bos.write(0x03);
        byte[] s = ((String) p).getBytes(StandardCharsets.UTF_8);
        bos.write(s, 0, s.length);
        bos.write(0x00);
      }
    }
    return bos.toByteArray();
  }
}
