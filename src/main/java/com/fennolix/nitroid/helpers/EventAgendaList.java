/*
 * Renders each agenda entry as one styled line. getView lets ArrayAdapter build or reuse the row,
 * then replaces the row's text with getRowText. For an Event, that text is the formatted date
 * range, the subject in bold and the location in brackets. For a Task, it is the due date and the
 * bold subject, struck through when the task is complete. Any other object shows its toString.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Task;

import java.util.ArrayList;
import java.util.Date;

/** Agenda rows: each Event or Task as one line (when, subject, place) in the row's text view. */
public class EventAgendaList extends ArrayAdapter<Object> {
	protected int mTextViewId;

	public EventAgendaList(Context ctx, int rowLayout, int textViewId, ArrayList<Object> items) {
		super(ctx, rowLayout, textViewId, items);
		// The id is kept so getView can find the same text view that the base adapter filled.
		mTextViewId = textViewId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and sets the item's toString; the styled
		// text below overwrites it.
		View row = super.getView(position, convertView, parent);
		TextView txt = (TextView) row.findViewById(mTextViewId);
		if (txt != null)
			txt.setText(getRowText(getItem(position)));
		return row;
	}

	protected CharSequence getRowText(Object item) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (item instanceof Event) {
			Event evt = (Event) item;
			// An event with no end is shown as a range from its start to its start.
			Date end = evt.EndDateTime != null ? evt.EndDateTime : evt.StartDateTime;
			// With no start there is no date part, and the line begins with the subject. All-day
			// events leave out FORMAT_SHOW_TIME, so only dates are shown.
			if (evt.StartDateTime != null)
				sb.append(DateUtils.formatDateRange(getContext(), evt.StartDateTime.getTime(), end.getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
								| (evt.IsAllDay ? 0 : DateUtils.FORMAT_SHOW_TIME))).append("  ");
			appendBold(sb, evt.Subject);
			if (!StoopidHelpers.isNullOrEmpty(evt.Location))
				sb.append(" (").append(evt.Location).append(')');
		} else if (item instanceof Task) {
			Task tsk = (Task) item;
			if (tsk.DueDate != null)
				sb.append(DateUtils.formatDateTime(getContext(), tsk.DueDate.getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).append("  ");
			// The strike-through starts here, after the due date, so it covers only the subject.
			int start = sb.length();
			appendBold(sb, tsk.Subject);
			if (tsk.IsComplete)
				sb.setSpan(new StrikethroughSpan(), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (item != null)
			sb.append(item.toString());
		return sb;
	}

	protected static void appendBold(SpannableStringBuilder sb, String text) {
		int start = sb.length();
		// A null subject adds nothing. The bold span is still set, over zero characters.
		sb.append(text == null ? "" : text);
		sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
