/*
 * Builds the text of each home-page row: mail messages get a styled sender, subject and time line,
 * notes show their title, addressees their formatted address, and every other item falls through
 * to the agenda rows of EventAgendaList.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;

import java.util.ArrayList;

/**
 * Home page rows: mail (sender, subject, time; unread subjects bold), events and tasks as in the
 * agenda, notes and addresses. With highlightSender the sender is bold instead.
 */
public class TodayList extends EventAgendaList {
	/**
	 * Set once by the constructor; when true the sender is bold and the subject never is, so
	 * unread state is not shown.
	 */
	protected boolean mHighlightSender;

	public TodayList(Context ctx, int rowLayout, int textViewId, ArrayList<Object> items, boolean highlightSender) {
		super(ctx, rowLayout, textViewId, items);
		mHighlightSender = highlightSender;
	}

	@Override
	protected CharSequence getRowText(Object item) {
		if (item instanceof MailMessage) {
			MailMessage msg = (MailMessage) item;
			SpannableStringBuilder sb = new SpannableStringBuilder();
			String from = Addressee.tryExtractName(msg.StrFrom);
			// An empty extracted name falls back to the raw StrFrom, which may itself be null and
			// then prints as nothing.
			if (StoopidHelpers.isNullOrEmpty(from))
				from = msg.StrFrom;
			if (mHighlightSender)
				appendBold(sb, from);
			else
				sb.append(from == null ? "" : from);
			sb.append(": ");
			if (!msg.IsSeen && !mHighlightSender)
				appendBold(sb, msg.Subject);
			else
				sb.append(msg.Subject == null ? "" : msg.Subject);
			// Only the time of day is shown, abbreviated; a message with no ReceivedOn ends after
			// its subject.
			if (msg.ReceivedOn != null)
				sb.append("  ").append(DateUtils.formatDateTime(getContext(), msg.ReceivedOn.getTime(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
			return sb;
		}
		if (item instanceof Note)
			return ((Note) item).Title;
		if (item instanceof Addressee)
			return ((Addressee) item).getFormattedAddress();
		return super.getRowText(item);
	}
}
