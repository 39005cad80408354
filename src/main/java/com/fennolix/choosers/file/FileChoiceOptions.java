/*
 * Carries options for a file listing, where bFolderMode limits results to directories.
 */
package com.fennolix.choosers.file;

import com.fennolix.choosers.ChoiceOptionBase;

public class FileChoiceOptions extends ChoiceOptionBase {

	public boolean bFolderMode = false;
}
