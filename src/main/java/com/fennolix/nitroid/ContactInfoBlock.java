/*
 * Holds one card's type, caption and data, and sorts the type into phone, fax, email, address, IM
 * and note groups to pick its icon.
 */
package com.fennolix.nitroid;

import com.fennolix.honey.nitroid.R;

/**
 * One card of the tablet contact view. Types: 0 header, 2 home phone, 3 work/main phone, 4
 * mobile, 5 pager, 6 car, 7 radio, 8 assistant, 10-12 email 1-3, 13-15 IM 1-3, 16-18 home,
 * work, other address, 19-21 work, home, other fax, 22 more info, 23 notes.
 */
public class ContactInfoBlock {
	public int mCardType;
	public String mCardSubject;
	public String mCardData;

	/** A header card showing headerText. */
	public ContactInfoBlock(int type, String headerText) {
		mCardType = type;
		mCardSubject = headerText;
	}

	/**
	 * subject is the card's caption, data the value shown under it.
	 */
	public ContactInfoBlock(int type, String data, String subject) {
		mCardType = type;
		mCardData = data;
		mCardSubject = subject;
	}

	public boolean isPhoneType() {
		// Types 2 to 8 are phones; 1 and 9 belong to no group.
		return mCardType >= 2 && mCardType <= 8;
	}

	public boolean isFaxType() {
		return mCardType >= 19 && mCardType <= 21;
	}

	public boolean isEmailType() {
		return mCardType >= 10 && mCardType <= 12;
	}

	public boolean isAddressType() {
		return mCardType >= 16 && mCardType <= 18;
	}

	public int getImageResource() {
		// Phone and fax share the call icon, IM types 13 to 15 get the compose icon and 23 gets
		// the notes icon. Header 0, 22 and any other type fall back to the contact icon.
		if (isPhoneType() || isFaxType())
			return R.drawable.call_outgoing;
		if (isEmailType())
			return R.drawable.email_to;
		if (isAddressType())
			return android.R.drawable.ic_dialog_map;
		if (mCardType >= 13 && mCardType <= 15)
			return R.drawable.newhome_compose;
		return mCardType == 23 ? R.drawable.newhome_notes : R.drawable.newhome_contact;
	}
}
