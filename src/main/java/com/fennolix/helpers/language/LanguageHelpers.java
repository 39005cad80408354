/*
 * Keeps a table of per-language default folder names and one process-wide current choice that
 * every getter reads. setLanguage picks an entry by name through getLanguage, falling back to
 * English, and the getters then return that entry's inbox, calendar and contacts names or its
 * URL-encoded deleted-items name. Until setLanguage is called they give the English names.
 */
package com.fennolix.helpers.language;

import android.net.Uri;

/**
 * Localised names of the Exchange default folders, for servers that mark no default folders.
 * The order of the languages is that of R.array.folder_languages.
 */
public class LanguageHelpers
{
	/**
	 * Each entry gives the name, inbox, calendar, contacts and deleted-items folder in the
	 * LanguageInfo constructor's order; an entry's index is its position in the result of
	 * getLanguageArray.
	 */
	private static final LanguageInfo[] LANGUAGES = {
		new LanguageInfo("Chinese", "\u6536\u4ef6\u7bb1", "\u65e5\u5386", "\u8054\u7cfb\u4eba", "\u5df2\u5220\u9664\u90ae\u4ef6"),
		new LanguageInfo("Czech", "Doru\u010den\u00e1 po\u0161ta", "Kalend\u00e1\u0159", "Kontakty", "Odstran\u011bn\u00e1 po\u0161ta"),
		new LanguageInfo("Danish", "Indbakke", "Kalender", "Kontaktpersoner", "Slettet post"),
		new LanguageInfo("Dutch", "Postvak IN", "Agenda", "Contactpersonen", "Verwijderde items"),
		new LanguageInfo("English", "Inbox", "Calendar", "Contacts", "Deleted Items"),
		new LanguageInfo("Finnish", "Saapuneet", "Kalenteri", "Yhteystiedot", "Poistetut"),
		new LanguageInfo("French", "Bo\u00eete de r\u00e9ception", "Calendrier", "Contacts", "\u00c9l\u00e9ments supprim\u00e9s"),
		new LanguageInfo("German", "Posteingang", "Kalender", "Kontakte", "Gel\u00f6schte Objekte"),
		new LanguageInfo("Italian", "Posta in arrivo", "Calendario", "Contatti", "Posta eliminata"),
		new LanguageInfo("Japanese", "\u53d7\u4fe1\u30c8\u30ec\u30a4", "\u4e88\u5b9a\u8868", "\u9023\u7d61\u5148", "\u524a\u9664\u6e08\u307f\u30a2\u30a4\u30c6\u30e0"),
		new LanguageInfo("Norwegian", "Innboks", "Kalender", "Kontakter", "Slettede elementer"),
		new LanguageInfo("Polish", "Skrzynka odbiorcza", "Kalendarz", "Kontakty", "Elementy usuni\u0119te"),
		new LanguageInfo("Portuguese", "Caixa de Entrada", "Calend\u00e1rio", "Contatos", "Itens Exclu\u00eddos"),
		new LanguageInfo("Russian", "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435", "\u041a\u0430\u043b\u0435\u043d\u0434\u0430\u0440\u044c", "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b", "\u0423\u0434\u0430\u043b\u0435\u043d\u043d\u044b\u0435"),
		new LanguageInfo("Spanish", "Bandeja de entrada", "Calendario", "Contactos", "Elementos eliminados"),
		new LanguageInfo("Swedish", "Inkorgen", "Kalender", "Kontakter", "Borttagna objekt"),
	};
	/**
	 * Index of the English entry: Chinese 0, Czech 1, Danish 2, Dutch 3, English 4, so adding or
	 * removing a language before it means changing this number.
	 */
	private static final int ENGLISH = 4;

	/**
	 * Shared by every caller; one setLanguage call changes what all later getter calls return.
	 */
	private static LanguageInfo mCurrent = LANGUAGES[ENGLISH];

	public static String[] getLanguageArray()
	{
		// A new array on each call, so changing it does not touch the table.
		String[] names = new String[LANGUAGES.length];
		for (int i = 0; i < LANGUAGES.length; i++)
			names[i] = LANGUAGES[i].mName;
		return names;
	}

	/** The language of that name (any case); English when unknown. */
	public static LanguageInfo getLanguage(String name)
	{
		// Linear search in table order; a null name matches nothing, since equalsIgnoreCase(null)
		// is false, and so yields English.
		for (LanguageInfo li : LANGUAGES)
			if (li.mName.equalsIgnoreCase(name))
				return li;
		return LANGUAGES[ENGLISH];
	}

	public static void setLanguage(String name)
	{
		mCurrent = getLanguage(name);
	}

	public static String getInboxNameReal()
	{
		return mCurrent.mInbox;
	}

	public static String getCalendarNameReal()
	{
		return mCurrent.mCalendar;
	}

	public static String getContactsNameReal()
	{
		return mCurrent.mContacts;
	}

	/** Deleted Items as a WebDAV URL path segment. */
	public static String getDeletedsName()
	{
		// Uri.encode percent-encodes characters such as spaces, so the English name Deleted Items
		// becomes Deleted%20Items.
		return Uri.encode(mCurrent.mDeleted);
	}

	/** WebDAV (OWA) command that searches the global address list. */
	public static String getGalCMD()
	{
		// The same command whatever language is current.
		return "/?Cmd=galfind";
	}
}
