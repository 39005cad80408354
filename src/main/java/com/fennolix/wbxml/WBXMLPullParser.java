/*
 * Tracks a WBXML byte stream through a small state machine, so a caller can read raw bytes and the
 * end of input is still checked against a complete document. setInput resets all state. next()
 * returns each byte and moves between header, token, page-switch, inline-string and opaque states.
 * readBufferTillZeroOrMax and nextText drain an inline string through next(), which keeps the
 * state in step with the bytes read.
 */
package com.fennolix.wbxml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Hands a WBXML document to ActiveSyncResponseBase byte by byte. It follows the token structure
 * only to refuse a document that has no element or ends in the header, a page switch, a string,
 * opaque data or an open tag.
 */
public class WBXMLPullParser
{
  private static final int HEADER = 0, TOKEN = 1, PAGE = 2, STRING = 3, OPAQUE_LENGTH = 4, OPAQUE = 5;

  private InputStream mIn;
  private String mEncoding;
  private int mState;
  /**
   * Counts header bytes first. During an opaque token it holds the length being decoded, then the
   * opaque bytes still to come.
   */
  private int mCount;
  private int mDepth;
  private boolean mHasElement;

  public void setInput(InputStream is, String encoding)
  {
    mIn = new BufferedInputStream(is);
    mEncoding = encoding != null ? encoding : "UTF-8";
    mState = HEADER;
    mCount = 0;
    mDepth = 0;
    mHasElement = false;
  }

  // The next byte (0-255), or -1 at the end of a complete document
  public int next() throws XmlPullParserException, IOException
  {
    int b = mIn.read();
    if (b == -1)
    {
      // Input may end only between tokens, with every content tag closed and at least one element
      // seen. An empty stream fails here because it is still in HEADER.
      if (mState != TOKEN || mDepth != 0 || !mHasElement)
        throw new XmlPullParserException("Unexpected end of WBXML document");
      return -1;
    }
    switch (mState)
    {
      case HEADER:
        // The header is taken as exactly four one-byte fields, the form WBXMLSerializer writes.
        if (++mCount == 4)
          mState = TOKEN;
        break;
      case PAGE:
        mState = TOKEN;
        break;
      case STRING:
        if (b == 0)
          mState = TOKEN;
        break;
      case OPAQUE_LENGTH:
        // The length comes in 7-bit groups, with the high bit set while more follow. For example,
        // 0x81 0x00 gives (1 << 7) | 0 = 128.
        mCount = (mCount << 7) | (b & 0x7F);
        if ((b & 0x80) == 0)
          mState = mCount > 0 ? OPAQUE : TOKEN;
        break;
      case OPAQUE:
        if (--mCount == 0)
          mState = TOKEN;
        break;
      default:
        // These are the global tokens SWITCH_PAGE, END, STR_I and OPAQUE; every other byte is
        // counted as a tag.
        if (b == 0x00)
          mState = PAGE;
        else if (b == 0x01)
          mDepth--;
        else if (b == 0x03)
          mState = STRING;
        else if (b == 0xC3)
        {
          mState = OPAQUE_LENGTH;
          mCount = 0;
        }
        else
        {
          mHasElement = true;
          // Bit 0x40 marks a tag with content, which a later END closes.
          if ((b & 0x40) != 0)
            mDepth++;
        }
    }
    return b;
  }

  // The rest of the current inline string, without its terminator
  public String nextText() throws XmlPullParserException, IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[256];
    int n;
    // The chunks are joined before decoding, so a multi-byte character split across two reads
    // still decodes whole.
    while ((n = readBufferTillZeroOrMax(buf, buf.length)) > 0)
      bos.write(buf, 0, n);
    return bos.toString(mEncoding);
  }

  /**
   * Copies up to max bytes of the current inline string; returns 0 once the string is used up.
   * The terminator is consumed but never copied.
   */
  public int readBufferTillZeroOrMax(byte[] buf, int max) throws XmlPullParserException, IOException
  {
    int n = 0;
    // Stops as soon as the terminator moves the state back to TOKEN. Called outside a string it
    // returns 0 at once, which also ends nextText's loop.
    while (n < max && mState == STRING)
    {
      int b = next();
      if (b != 0)
        buf[n++] = (byte) b;
    }
    return n;
  }
}
