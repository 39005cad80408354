/*
 * Turns vCalendar 1.0 or iCalendar text into an Event built from its first VEVENT. getEvent
 * repairs the raw text with cleanText, hands it to ical4j with lenient parsing hints, then copies
 * the texts, times, people and first reminder onto a new Event. Property values pass through text,
 * which decodes quoted-printable, and people pass through address, which builds Name<mail>
 * entries. A parse failure is logged and yields null instead of an exception.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.Event;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.util.CompatibilityHints;

import java.io.StringReader;
import java.util.Date;
import java.util.regex.Pattern;

/** vCalendar 1.0 / iCalendar text -> Event (first VEVENT), read with ical4j. */
public class vCalendarData extends BaseContentFile {
	// NAME[;PARAM=...]:value, with colons allowed inside quoted parameter values
	private static final Pattern LINE = Pattern.compile("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)?(;([^\":]|\"[^\"]*\")*)?:.*");
	private String mRaw;

	public vCalendarData(String rawText) {
		mRaw = rawText;
	}

	public Event getEvent() {
		VEvent ve = null;
		try {
			// The hints are static ical4j settings, so they are set before each build and stay on
			// for any other ical4j parsing in the process.
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_OUTLOOK_COMPATIBILITY, true);
			Calendar cal = new CalendarBuilder().build(new StringReader(cleanText(mRaw)));
			ve = (VEvent) cal.getComponent(Component.VEVENT);
		} catch (Exception e) {
			CallLogger.Log("Exception parsing calendar data", e);
		}
		// Null both when parsing failed and when the text holds no VEVENT.
		if (ve == null)
			return null;

		Event evt = new Event();
		evt.Subject = text(ve.getProperty(Property.SUMMARY));
		evt.Location = text(ve.getProperty(Property.LOCATION));
		evt.Body = text(ve.getProperty(Property.DESCRIPTION));
		evt.UID = text(ve.getProperty(Property.UID));
		if (ve.getStartDate() != null) {
			net.fortuna.ical4j.model.Date start = ve.getStartDate().getDate();
			// A date-only start, with no time part, marks the event all day.
			evt.IsAllDay = !(start instanceof DateTime);
			evt.StartDateTime = new Date(start.getTime());
			DtEnd end = ve.getEndDate(true);
			// getEndDate(true) also derives the end from a DURATION; with neither DTEND nor
			// DURATION the event ends when it starts.
			evt.EndDateTime = end != null ? new Date(end.getDate().getTime()) : evt.StartDateTime;
		}
		Property org = ve.getProperty(Property.ORGANIZER);
		if (org != null)
			evt.Organizers = address(org);
		for (Object o : ve.getProperties(Property.ATTENDEE)) {
			Property att = (Property) o;
			Parameter role = att.getParameter(Parameter.ROLE);
			// Attendees with ROLE=OPT-PARTICIPANT go to Optionals and all others to Attendees;
			// each list is joined with ';', e.g. "Ann<a@x>;b@y".
			if (role != null && role.getValue().equalsIgnoreCase("OPT-PARTICIPANT"))
				evt.Optionals = evt.Optionals == null ? address(att) : evt.Optionals + ";" + address(att);
			else
				evt.Attendees = evt.Attendees == null ? address(att) : evt.Attendees + ";" + address(att);
		}
		if (!ve.getAlarms().isEmpty()) {
			VAlarm alarm = (VAlarm) ve.getAlarms().get(0);
			if (alarm.getTrigger() != null && alarm.getTrigger().getDuration() != null) {
				net.fortuna.ical4j.model.Dur d = alarm.getTrigger().getDuration();
				// Only the first VALARM counts, and its duration is read as minutes before the
				// start, e.g. 1 day 2 hours gives 1440 + 120 = 1560.
				evt.ReminderMinutes = (d.getWeeks() * 7 + d.getDays()) * 1440 + d.getHours() * 60 + d.getMinutes();
			}
		} else if (ve.getProperty("AALARM") != null && evt.StartDateTime != null) {
			// vCalendar 1.0: the alarm's own time comes first in its value
			try {
				DateTime at = new DateTime(ve.getProperty("AALARM").getValue().split(";")[0].trim());
				// Example: start 10:00 and alarm 09:45 give 15; a value DateTime cannot parse is
				// logged and leaves ReminderMinutes unset.
				evt.ReminderMinutes = (int) ((evt.StartDateTime.getTime() - at.getTime()) / 60000);
			} catch (Exception e) {
				CallLogger.Log("Calendar alarm not understood");
			}
		}
		return evt;
	}

	/** Unfolds and drops lines that are not NAME:value, so one bad line does not lose the event. */
	private static String cleanText(String raw) {
		// CRLF or LF followed by a space or tab is removed, so a folded "SUMMARY:Lon\r\n g"
		// becomes "SUMMARY:Long"; the remaining line ends become LF for splitting.
		String val = raw.replace("\r\n ", "").replace("\r\n\t", "").replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");
		StringBuilder sb = new StringBuilder();
		String[] lines = val.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// quoted-printable soft line break: a trailing '=' joins the next line
			while (line.endsWith("=") && i + 1 < lines.length && line.toUpperCase().contains("QUOTED-PRINTABLE"))
				line = line.substring(0, line.length() - 1) + lines[++i];
			// Kept lines are rejoined with CRLF; blank lines are dropped silently, and other
			// non-matching lines are logged and dropped.
			if (LINE.matcher(line).matches())
				sb.append(line).append("\r\n");
			else if (line.trim().length() > 0)
				CallLogger.Log("Skipping malformed calendar line: " + line);
		}
		return sb.toString();
	}

	private static String text(Property p) {
		if (p == null)
			return null;
		Parameter enc = p.getParameter(Parameter.ENCODING);
		// Quoted-printable values are decoded with their CHARSET parameter, or with null when
		// there is none; everything else is returned as ical4j holds it.
		if (enc != null && enc.getValue().equalsIgnoreCase("QUOTED-PRINTABLE")) {
			Parameter cs = p.getParameter("CHARSET");
			return ContentLine.decodeQP(p.getValue(), cs == null ? null : cs.getValue());
		}
		return p.getValue();
	}

	/** "Name<mail@host>" as the event's address lists hold them. */
	private static String address(Property p) {
		String mail = p.getValue();
		// The mailto: prefix is stripped in any letter case, e.g. MAILTO:bob@x with CN=Bob gives
		// "Bob<bob@x>", and without CN just "bob@x".
		if (mail != null && mail.regionMatches(true, 0, "mailto:", 0, 7))
			mail = mail.substring(7);
		Parameter cn = p.getParameter(Parameter.CN);
		return cn == null ? mail : ((Cn) cn).getValue() + "<" + mail + ">";
	}
}
