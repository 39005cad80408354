/*
 * Sorts each Search Result by whether it carried a LongId. Without one, its properties fill a
 * Contact; with one, they fill a MailMessage through the same helper ItemFetch uses. When a Result
 * closes, processEndTag adds the contact to mGalContacts or finishes and saves the mail through
 * the static service provider, then clears the per-result state.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.core.MIMEReader;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Search answer. GAL results (no LongId) become the contacts in mGalContacts; mailbox results
 * become mails with IsSearchResult set, the LongId as message id. Each response first clears the
 * stored search results.
 */
public class ASResponseSearch extends ActiveSyncResponseBase
{
	private static final String RESULT = "Search/Response/Store/Result";
	/**
	 * Static and set by setServiceProvider; while it is null, mailbox results are parsed but never
	 * saved.
	 */
	protected static BaseServiceProvider mServiceProvider = null;
	public ArrayList<Contact> mGalContacts = new ArrayList<Contact>();
	private String mLongId = null;
	private String mCollectionId = null;
	private Contact mContact = null;
	private MailMessage mMessage = null;
	private ArrayList<AttachmentInfo> mAttachments = null;

	public static void setServiceProvider(BaseServiceProvider bsp)
	{
		mServiceProvider = bsp;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		// Cleared before parsing, so the old results are gone even when this answer fails to
		// parse.
		MailMessage.clearSearchResults();
		return parseResponse(pp, (byte) 15);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		if (currentStack.equals(RESULT + "/LongId"))
			mLongId = sstring;
		else if (currentStack.equals(RESULT + "/CollectionId"))
			mCollectionId = sstring;
		else if (currentStack.startsWith(RESULT + "/Properties/"))
		{
			// "/Properties/" is 12 characters, so ".../Result/Properties/Subject" gives "Subject".
			String name = currentStack.substring(RESULT.length() + 12);
			// Relies on LongId coming before Properties within a Result; otherwise a mail result
			// is read as a contact.
			if (mLongId == null)
				processGalField(name, sstring);
			else
			{
				if (mMessage == null)
				{
					mMessage = new MailMessage();
					mMessage.BodyFormat = "Text";
					mAttachments = new ArrayList<AttachmentInfo>();
				}
				ASResponseItemFetch.applyMailProperty(mMessage, mAttachments, name, sstring);
			}
		}
	}

	private void processGalField(String name, String value)
	{
		if (mContact == null)
			mContact = new Contact();
		if (name.equals("DisplayName"))
		{
			mContact.FullName = value;
			mContact.FileAs = value;
		}
		else if (name.equals("Phone"))
			mContact.WPhone = value;
		else if (name.equals("Office"))
			mContact.OfficeLocation = value;
		else if (name.equals("Title"))
			mContact.Title = value;
		else if (name.equals("Company"))
			mContact.Organization = value;
		else if (name.equals("Alias"))
			mContact.Alias = value;
		else if (name.equals("FirstName"))
			mContact.FirstName = value;
		else if (name.equals("LastName"))
			mContact.LastName = value;
		else if (name.equals("HomePhone"))
			mContact.HPhone = value;
		else if (name.equals("MobilePhone"))
			mContact.MPhone = value;
		else if (name.equals("EmailAddress"))
			mContact.Email1 = Addressee.tryExtractEmail(value);
	}

	@Override
	protected void processEndTag(String currentStack, StringBuilder sbProgress)
	{
		// Only the close of a whole Result ends an entry.
		if (!currentStack.equals(RESULT))
			return;
		if (mContact != null)
			mGalContacts.add(mContact);
		else if (mMessage != null && mServiceProvider != null)
		{
			mMessage.MessageID = mLongId;
			mMessage.FolderID = mCollectionId;
			mMessage.IsSearchResult = true;
			// When finishMessage returns a MIME reader, the message is saved first, then its
			// attachments, and then the message is saved again to the database.
			MIMEReader mime = ASResponseItemFetch.finishMessage(mMessage, mAttachments);
			mServiceProvider.saveMessage(mMessage, "Exchange Mail");
			if (mime != null)
			{
				mime.saveAttachments(mMessage, true);
				mMessage.save(mServiceProvider.getDatabase(), "");
			}
		}
		// Reset for the next Result; mAttachments is replaced when the next mail starts.
		mContact = null;
		mMessage = null;
		mLongId = null;
		mCollectionId = null;
	}
}
