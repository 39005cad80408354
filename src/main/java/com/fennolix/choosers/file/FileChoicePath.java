/*
 * Names the folder to list and the running byte total of its entries.
 */
package com.fennolix.choosers.file;

import com.fennolix.choosers.ChoicePathBase;

public class FileChoicePath extends ChoicePathBase {

	public String mPath = null;
	/**
	 * A value of -1 means no entry has been counted yet, and the first listed entry replaces it.
	 */
	public long mTotalSize = -1;
}
