/*
 * Asks the media scanner to index a file or a folder's files; all the work happens in the
 * constructor.
 */
package com.fennolix.nitroid.helpers;

import android.media.MediaScannerConnection;

import com.fennolix.nitroid.MainApp;

import java.io.File;
import java.util.ArrayList;

/** Asks the media scanner to index a saved file, or the files of a saved folder. */
public class MediaUpdate
{
	public MediaUpdate(String path, String mimeType)
	{
		File fl = new File(path);
		ArrayList<String> paths = new ArrayList<String>();
		// For a folder, only its direct files are scanned. Subfolders are skipped, not entered.
		File[] files = fl.isDirectory() ? fl.listFiles() : new File[] { fl };
		if (files != null)
			for (File f : files)
				if (f.isFile())
					paths.add(f.getAbsolutePath());
		if (paths.isEmpty())
			return;
		// The MIME array is either null or one entry per path, all set to the same type, matching
		// what scanFile expects.
		String[] mimes = mimeType == null ? null : new String[paths.size()];
		if (mimes != null)
			java.util.Arrays.fill(mimes, mimeType);
		MediaScannerConnection.scanFile(MainApp.Instance, paths.toArray(new String[paths.size()]), mimes, null);
	}
}
