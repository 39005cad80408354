/*
 * Base tape data source with placeholder answers; subclasses override these to supply real values
 * and movement.
 */
package com.fennolix.tapeview;

public class TapeServer
{
	public Object getTapeValue()
	{
		return "?";
	}

	
	public Object getTapeValueAtOffset(int offset)
	{
		return null;		
	}

	public boolean offsetTape(int offset)
	{
		return false;
	}

	public String getDisplayString(Object value)
	{
		return value.toString();
	}
	
	public void restorePosition()
	{
	}
	
	public void savePosition()
	{
	}

	
}
