/*
 * Writes WBXML tokens straight to the output stream, keeping only the current code page and the
 * count of open content tags. Call setOutput, then startDocument, then tags, text and blobs, and
 * finish with endDocument, which closes any tags left open.
 */
package com.fennolix.wbxml;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the WBXML 1.3 subset ActiveSync uses: tags from the current code page, inline strings
 * and opaque data, no attributes and no string table.
 */
public class WBXMLSerializer
{
  // version 1.3, public id 1 (unknown), charset UTF-8 (106), empty string table
  private static final byte[] HEADER = { 0x03, 0x01, 0x6A, 0x00 };

  private OutputStream mOut;
  private String mEncoding;
  private int mPage;
  private int mOpenTags;

  public void setOutput(OutputStream os, String encoding)
  {
    mOut = os;
    mEncoding = encoding != null ? encoding : "UTF-8";
  }

  public void startDocument(String encoding, Boolean standalone) throws IOException
  {
    mOut.write(HEADER);
    // A new document starts on code page 0, so the tracked page is reset along with it.
    mPage = 0;
    mOpenTags = 0;
  }

  public void setCodePage(byte page) throws IOException
  {
    mOut.write(0x00);
    mOut.write(page);
    // Remembered so that setCodePageIfChanged can skip a switch to the page already in use.
    mPage = page;
  }

  public void setCodePageIfChanged(byte page) throws IOException
  {
    if (page != mPage)
      setCodePage(page);
  }

  // Only a tag with content needs a later endTag().
  public void startTag(int token, boolean hasContent) throws IOException
  {
    // Tokens below 5 are WBXML global tokens, and 0x40 and 0x80 are flag bits, so only 5 to 0x3F
    // can name a tag.
    if (token < 5 || token > 0x3F)
      throw new IllegalArgumentException("Invalid tag token " + token);
    if (hasContent)
    {
      mOut.write(token | 0x40);
      mOpenTags++;
    }
    else
      mOut.write(token);
  }

  // STR_I; null is written as an empty string
  public void text(String s) throws IOException
  {
    mOut.write(0x03);
    if (s != null)
      mOut.write(s.getBytes(mEncoding));
    mOut.write(0x00);
  }

  // OPAQUE with its length as a multi-byte integer (7 bits a byte, high bit = more follow)
  public void blob(byte[] data) throws IOException
  {
    mOut.write(0xC3);
    // Finds the highest non-zero 7-bit group. A length of 300 stops at shift 7 and writes 0x82
    // then 0x2C (2 * 128 + 44). A length of 0 writes a single 0x00, which the parser reads back as
    // an empty opaque.
    int shift = 28;
    while (shift > 0 && (data.length >>> shift) == 0)
      shift -= 7;
    for (; shift > 0; shift -= 7)
      mOut.write(0x80 | ((data.length >>> shift) & 0x7F));
    mOut.write(data.length & 0x7F);
    mOut.write(data);
  }

  public void endTag() throws IOException
  {
    if (mOpenTags == 0)
      throw new IllegalStateException("No open tag to end");
    mOut.write(0x01);
    mOpenTags--;
  }

  // Closes the tags still open.
  public void endDocument() throws IOException
  {
    while (mOpenTags > 0)
      endTag();
    // Flushes but does not close the stream, which stays with its owner.
    mOut.flush();
  }
}
