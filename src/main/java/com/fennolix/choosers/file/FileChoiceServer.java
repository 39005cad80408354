/*
 * Lists one folder for the chooser. getChoiceList stores the options first, so that accept can
 * filter through listFiles in folder mode. It then turns each entry into a FileChoiceItem, inserts
 * it in sorted order with insertFile, and adds its length to the path's total. Finally it copies
 * the items into a list of the base item type.
 */
package com.fennolix.choosers.file;

import com.fennolix.choosers.ChoiceItemBase;
import com.fennolix.choosers.ChoiceOptionBase;
import com.fennolix.choosers.ChoicePathBase;
import com.fennolix.choosers.ChoiceServer;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.FileType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FileChoiceServer extends ChoiceServer implements FileFilter {
	
	protected FileChoiceOptions mOptions = null;
	@Override
	public ArrayList<ChoiceItemBase> getChoiceList(ChoicePathBase pth, ChoiceOptionBase opt) {
		FileChoicePath fcp = (FileChoicePath)pth;
		FileChoiceOptions fco = (FileChoiceOptions)opt;
		// This must be set before listFiles, because accept reads mOptions for every entry.
		mOptions = fco;
		ArrayList<FileChoiceItem> fci = new ArrayList<FileChoiceItem>();
		 try
		 {
			 
	        File fldr = new File(fcp.mPath);
	        if (!fldr.exists())
	        	return null;
	        // When the path is a plain file, listFiles returns null. The exception from
	        // files.length is then caught below, and an empty list is returned.
	        File[] files = fldr.listFiles(this);
	        for(int i=0; i < files.length; i++)
	        {
	          File fl = files[i];
	          // The total accumulates on the caller's path object, so a path reused across calls
	          // keeps adding to its earlier sum.
	          if (fcp.mTotalSize == -1)
	        	  fcp.mTotalSize = fl.length();
	          else
	        	  fcp.mTotalSize += fl.length();
	          FileChoiceItem fc = new FileChoiceItem();
	          fc.mModified = fl.lastModified();
	          fc.isFolder = fl.isDirectory();
	          fc.mPath = fl.getAbsolutePath();
	          fc.mDisplayName = fl.getName();
	          fc.mLength = fl.length();
	          if (fc.isFolder)
	          	fc.mIconResource = R.drawable.file_folder;
	          else
	          {
		          FileType ft = FileType.getFileType(fl.getAbsolutePath());
		          // When the type lookup fails, the icon stays at -1.
		          if (ft != null)
		        	  fc.mIconResource = ft.Icon;
	          }
	          fc.mParent = fcp.mPath;
	          insertFile(fci, fc);
	        }
		 }
		 catch (Exception fnfe)
		 {
			 
		 }
	     return getChoiceItems(fci);
	}
	
	// inserts the item at its sorted position
	private void insertFile(ArrayList<FileChoiceItem> fci, FileChoiceItem fc)
	{
		if (fc == null)
			return;
		
		int pos = 0;
		try
		{
			// This scans for the first existing item that belongs after fc. For example, with
			// [dirA, b.txt, d.txt], a new c.txt stops at d.txt, and pos is 2.
			for (int i = 0; i < fci.size(); i++)
			{
				FileChoiceItem tci = fci.get(i);
				if (tci.isLesserThan(fc))
					break;
				pos++;
			}
			fci.add(pos, fc);
		}
		catch (Exception e)
		{
			// If a comparison throws, for example on a null name, the item is appended at the end
			// instead.
			fci.add(fc);
		}
	}

	/**
	 * Copies into a base-typed list and keeps the order; a null input gives null.
	 */
	private ArrayList<ChoiceItemBase> getChoiceItems(ArrayList<FileChoiceItem> fci)
	{
		ArrayList<ChoiceItemBase> res = null;
		if (fci == null)
			return res;
		else
		{
			res = new ArrayList<ChoiceItemBase>();
		}
		for (int i = 0; i < fci.size(); i++)
		{
			ChoiceItemBase cib = fci.get(i);
			res.add(cib);
		}
		return res;
	}

	@Override
	public boolean accept(File pathname) {
		if (mOptions.bFolderMode)
		{
			if (pathname.isDirectory())
				return true;
			else
				return false;
		}
		else
			return true;
	}

}
