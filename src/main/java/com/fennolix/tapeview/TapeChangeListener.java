/*
 * Overridden to receive the tape's newly selected value; does nothing by default.
 */
package com.fennolix.tapeview;

public class TapeChangeListener
{
	public void OnSelectionChanged(Object value)
	{	}
}
