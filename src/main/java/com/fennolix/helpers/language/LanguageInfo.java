/*
 * Immutable record of one language's folder names, built by LanguageHelpers through the
 * package-private constructor.
 */
package com.fennolix.helpers.language;

/** One language's names of the Exchange default folders. */
public class LanguageInfo
{
	/**
	 * Package-private so LanguageHelpers reads them directly; mName and mDeleted have no public
	 * getter.
	 */
	final String mName;
	final String mInbox;
	final String mCalendar;
	final String mContacts;
	final String mDeleted;

	LanguageInfo(String name, String inbox, String calendar, String contacts, String deleted)
	{
		mName = name;
		mInbox = inbox;
		mCalendar = calendar;
		mContacts = contacts;
		mDeleted = deleted;
	}

	public String getInboxFolderNameReal()
	{
		return mInbox;
	}

	public String getCalendarFolderNameReal()
	{
		return mCalendar;
	}

	public String getContactsFolderNameReal()
	{
		return mContacts;
	}
}
