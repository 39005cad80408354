/*
 * A single-method callback; the implementer decides what expanding the given folder does.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.Folder;

/** Host of a FolderList: told when the user expands a folder. */
public interface IFolderHost
{
	void expandFolder(Folder fldr);
}
