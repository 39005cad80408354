/*
 * Feeds iCalendar and vCalendar text through BaseContentFile.parseCalendarData into an Event. It
 * checks the fields, escapes, attendee roles and alarm, and that a line without a colon is
 * skipped. It then checks that getiCal output parses back to the same subject, location and times.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.*;

import com.fennolix.data.appobjects.Event;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class vCalendarDataTest {

	static Event read(String ics) {
		// getBytes and InputStreamReader both use the platform default charset, so the text
		// survives while the inputs stay ASCII.
		return BaseContentFile.parseCalendarData(new InputStreamReader(new ByteArrayInputStream(ics.getBytes())));
	}

	@Test
	public void readsEventSkippingBadLineAndWritesItBack() {
		Event e = read("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:abc-1\r\nDTSTART:20261215T100000Z\r\n"
				+ "DTEND:20261215T113000Z\r\nSUMMARY:Budget review\r\nLOCATION:Room 4\r\nDESCRIPTION:Bring figures\\, please\r\n"
				+ "BROKEN LINE WITHOUT COLON\r\nORGANIZER;CN=Ann:mailto:ann@example.com\r\nATTENDEE;CN=Bob:mailto:bob@example.com\r\n"
				+ "ATTENDEE;ROLE=OPT-PARTICIPANT;CN=Cy:mailto:cy@example.com\r\nBEGIN:VALARM\r\nTRIGGER:-PT15M\r\n"
				+ "ACTION:DISPLAY\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		assertEquals("Budget review", e.Subject);
		assertEquals("Bring figures, please", e.Body);
		// 1797328800000 ms is 10:00 UTC on the DTSTART day, so the Z suffix is applied as UTC.
		assertEquals(1797328800000L, e.StartDateTime.getTime());
		assertEquals(90 * 60000L, e.EndDateTime.getTime() - e.StartDateTime.getTime());
		assertFalse(e.IsAllDay);
		// Attendees without a ROLE go to Attendees and OPT-PARTICIPANT ones go to Optionals, each
		// written as CN<address>. The organizer appears in neither.
		assertEquals("Bob<bob@example.com>", e.Attendees);
		assertEquals("Cy<cy@example.com>", e.Optionals);
		// The VALARM TRIGGER of -PT15M becomes a 15-minute reminder.
		assertEquals(15, e.ReminderMinutes);

		Event back = read(e.getiCal("ann@example.com"));
		assertEquals(e.Subject, back.Subject);
		assertEquals(e.Location, back.Location);
		assertEquals(e.StartDateTime, back.StartDateTime);
		assertEquals(e.EndDateTime, back.EndDateTime);
	}

	@Test
	public void readsAllDayVCalendar10() {
		Event e = read("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nDTSTART;VALUE=DATE:20261224\r\n"
				+ "DTEND;VALUE=DATE:20261225\r\nSUMMARY;ENCODING=QUOTED-PRINTABLE:Xmas=20Eve\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		// Quoted-printable =20 decodes to a space, and VALUE=DATE start and end make the event
		// all-day.
		assertEquals("Xmas Eve", e.Subject);
		assertTrue(e.IsAllDay);
	}
}
