/*
 * Turns WBXML tag tokens into tag names from the current code page's enum table, and keeps the
 * names of the open tags that have content so a caller can ask where it is in the document.
 * setCodePage picks the table, pushTag names a token and may push it, and popTag closes the
 * innermost tag. The stack is not cleared when the page changes, so one path can mix tags from
 * several pages.
 */
package com.fennolix.activesync.codepages;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Names WBXML tag tokens from CodePages and keeps the path of open tags for
 * ActiveSyncResponseBase.
 */
public class CodePageHelper
{
  // Indexed by page number; AirNotify (3) and DocumentLibrary (19) are not used.
  private static final Enum<?>[][] PAGES = { CodePages.AirSync.values(), CodePages.Contacts.values(),
      CodePages.Email.values(), null, CodePages.Calendar.values(), CodePages.Move.values(),
      CodePages.GetItemEstimate.values(), CodePages.FolderHierarchy.values(),
      CodePages.MeetingResponse.values(), CodePages.Tasks.values(), CodePages.ResolveRecipients.values(),
      CodePages.ValidateCert.values(), CodePages.Contacts2.values(), CodePages.Ping.values(),
      CodePages.Provision.values(), CodePages.Search.values(), CodePages.GAL.values(),
      CodePages.AirSyncBase.values(), CodePages.Settings.values(), null, CodePages.ItemOperations.values(),
      CodePages.ComposeMail.values(), CodePages.Email2.values(), CodePages.Notes.values(),
      CodePages.RightsManagement.values() };

  /**
   * Never null after construction, because the constructor goes through setCodePage, which throws
   * before it assigns.
   */
  private Enum<?>[] mPage;
  private final ArrayList<String> mStack = new ArrayList<String>();

  public CodePageHelper(byte page) throws XmlPullParserException
  {
    setCodePage(page);
  }

  public void setCodePage(byte page) throws XmlPullParserException
  {
    // A byte is signed, so tokens 0x80 and above arrive negative and fail the first test.
    if (page < 0 || page >= PAGES.length || PAGES[page] == null)
      throw new XmlPullParserException("Unknown code page " + page);
    mPage = PAGES[page];
  }

  /**
   * A tag with content (0x40) is pushed and null returned; an empty tag's name is returned
   * unpushed. Attributes, global tokens and tokens past the page are refused.
   */
  public String pushTag(byte token) throws XmlPullParserException
  {
    // Only the low six bits name the tag, so an id above 63 can never be reached. Example: 0x45 on
    // page 0 gives id 5, Sync, and because bit 0x40 is set Sync is pushed.
    int id = token & 0x3F;
    if ((token & 0x80) != 0 || id < 5 || id >= mPage.length)
      throw new XmlPullParserException("Unknown tag token 0x" + Integer.toHexString(token & 0xFF));
    String name = mPage[id].name();
    // The caller tells the two cases apart by null: a null result means the tag was opened and a
    // matching popTag is due.
    if ((token & 0x40) == 0)
      return name;
    mStack.add(name);
    return null;
  }

  public void popTag() throws XmlPullParserException
  {
    // An unmatched END is an error here, not ignored, so the stack can never go out of step with
    // the input.
    if (mStack.isEmpty())
      throw new XmlPullParserException("END without an open tag");
    mStack.remove(mStack.size() - 1);
  }

  // Open tags joined by "/", no leading slash
  public String getCurrentStack()
  {
    // Example: "Sync/Collections/Collection". An empty stack gives the empty string.
    return String.join("/", mStack);
  }
}
