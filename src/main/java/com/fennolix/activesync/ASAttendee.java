/*
 * Plain holder for one meeting attendee's name, address and numeric type.
 */
package com.fennolix.activesync;

/**
 * A meeting attendee as ActiveSync sends it. Type: 1 required, 2 optional, 3 resource.
 */
public class ASAttendee
{
	public String Name;
	public String Email;
	public int Type;
}
