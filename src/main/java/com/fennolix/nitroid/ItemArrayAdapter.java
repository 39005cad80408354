/*
 * Shows each ObjectRef in a two-line platform row, reading the referenced object from the app
 * database every time the row is drawn. The object type picks the loader and the fields for both
 * lines; the constructor's flags pick line order and bold for mail, and whether the second line
 * shows.
 */
package com.fennolix.nitroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Rows of search hits of any object type (1 mail, 2 event, 3 contact, 4 task, 5 note): each hit
 * is loaded and shown as a title line and, with showSummary, a second line.
 */
public class ItemArrayAdapter extends ArrayAdapter<ObjectRef>
{
	private boolean mbShowSummary, mbHighlightSender, mbHighlightUnread;

	/**
	 * Only showSummary and the two highlight flags are kept.
	 */
	public ItemArrayAdapter(Context context, int resource, ArrayList<ObjectRef> items, boolean showSummary,
			boolean bSelectors, boolean bCheckOnRight, boolean highlightSender, boolean highlightUnread)
	{
		super(context, resource, items);
		mbShowSummary = showSummary;
		mbHighlightSender = highlightSender;
		mbHighlightUnread = highlightUnread;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// Recycled rows are reused, so every property below is set on each call, bold included.
		if (row == null)
			row = StoopidHelpers.inflateWithCatch(getContext(), android.R.layout.simple_list_item_2, null);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView line2 = (TextView) row.findViewById(android.R.id.text2);
		ObjectRef ref = getItem(position);
		// Nothing is cached: scrolling reloads each visible object.
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		String t = null, s = null;
		boolean bBold = false;
		// An unknown type, or an object no longer found, leaves both lines empty.
		switch (ref.ObjectType)
		{
			case 1:
				MailMessage m = MailMessage.getMessageForMessageIDCompact(db, ref.ObjectID);
				if (m != null)
				{
					// With highlightSender the sender's name is the title and the subject the
					// second line; without it they swap.
					t = mbHighlightSender ? Addressee.tryExtractName(m.StrFrom) : m.Subject;
					s = mbHighlightSender ? m.Subject : Addressee.tryExtractName(m.StrFrom);
					// Bold applies only to mail; other types always get a normal typeface.
					bBold = mbHighlightUnread && !m.IsSeen;
				}
				break;
			case 2:
				Event e = Event.getEventForID(db, ref.ObjectID);
				if (e != null)
				{
					t = e.Subject;
					s = e.Location;
				}
				break;
			case 3:
				Contact c = Contact.getContactForID(db, ref.ObjectID);
				if (c != null)
				{
					t = c.FullName;
					s = c.Email1;
				}
				break;
			case 4:
				Task k = Task.getTaskForTaskID(db, ref.ObjectID);
				if (k != null)
				{
					t = k.Subject;
					s = k.BodyAbstract;
				}
				break;
			case 5:
				Note n = Note.getNoteForNoteID(db, ref.ObjectID);
				if (n != null)
				{
					t = n.Title;
					s = n.Body;
				}
				break;
		}
		title.setText(t);
		title.setTypeface(null, bBold ? Typeface.BOLD : Typeface.NORMAL);
		line2.setText(s);
		// Hidden when summaries are off or the text is null or empty, so a sender-first mail row
		// with no subject shows one line.
		line2.setVisibility(mbShowSummary && !StoopidHelpers.isNullOrEmpty(s) ? View.VISIBLE : View.GONE);
		return row;
	}
}
