/*
 * Holds one listed file or folder and decides its sort position, so that folders come before files
 * and names within each kind run in ascending order.
 */
package com.fennolix.choosers.file;

import com.fennolix.choosers.ChoiceItemBase;

public class FileChoiceItem extends ChoiceItemBase 
{
	public String mPath = null;
	public String mDisplayName = null;
	public long mLength = -1;
	public long mModified = -1;
	public String mParent = null;
	public int mIconResource = -1;
	public boolean isFolder = false;
	
	// all about sorting.
	public boolean isLesserThan(FileChoiceItem fc)
	{
		// folders always appear on top.
		if (fc == null || (fc.isFolder == false && this.isFolder == true))
			return false;
		else if (fc.isFolder == true && isFolder == false)
			return true;
		if (mDisplayName.compareTo(fc.mDisplayName) > 0)
			return true;
		else
			return false;
	}
}
