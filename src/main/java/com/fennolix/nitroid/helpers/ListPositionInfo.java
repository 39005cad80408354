/*
 * Bundles a list's first visible item, selection, selection offset and item height into one
 * mutable value set by its constructor.
 */
package com.fennolix.nitroid.helpers;

public class ListPositionInfo {
	
	public int mCurrentFirstVisibleItem = 0;
	public int mSelection = -1;
	public int mSelectionOffset = 0;
	public int mItemHeight = 0;
	
	public ListPositionInfo (int current, int selection, int selectionOffset, int itemHeight)
	{
		mCurrentFirstVisibleItem = current;
		mSelection = selection;
		mSelectionOffset = selectionOffset;
		mItemHeight = itemHeight;
	}
	
	
}
