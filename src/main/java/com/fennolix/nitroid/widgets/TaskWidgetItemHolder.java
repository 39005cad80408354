/*
 * Holds one task row's display values, computed once by the factory; the string fields default to
 * a single space.
 */
package com.fennolix.nitroid.widgets;

public class TaskWidgetItemHolder extends BaseWidgetItemHolder
{
	public String Subject = " ";
	public String BodyPrefix = " ";
	public String DueDateString = " ";
	public String TaskID;

	public Integer CategoryColor;
	public boolean HasReminder;
	public boolean IsPast;
	public boolean IsComplete;
}
