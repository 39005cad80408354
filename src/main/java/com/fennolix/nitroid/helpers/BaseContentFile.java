/*
 * Turns vCard or vCalendar text into an object of the matching subclass, and reads such text from
 * an Intent's file, content or URL source. Input is joined into one CRLF-separated string and
 * folded continuation lines are unwrapped. parseContentLine then splits each line into command
 * parts and value parts. parseFile picks the subclass from the first line that yields a command,
 * while getCommand and getCommands search the lines held in mContents.
 */
package com.fennolix.nitroid.helpers;

import android.content.Intent;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.MainApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BaseContentFile {

	/**
	 * Stays null in this class; getCommand and getCommands iterate it without a null check, so it
	 * must be filled before either is called.
	 */
	protected ArrayList<ContentLine> mContents = null;
	
	public static BaseContentFile parseFile(String strContent)
	{
		BaseContentFile cf = null;
		
		// A VCALENDAR file is handed the raw text, while a vCard gets the already parsed lines.
		String firstcommand = getFirstCommand(strContent);
		
		//Check if we have VCALENDAR, we need to handle that file specially
		if (firstcommand != null && firstcommand.equalsIgnoreCase("VCALENDAR"))
			cf = new vCalendarData(strContent);
		else
		{
			ArrayList<ContentLine> contents = getContentLines(strContent);
			
			ContentLine firstline = null;
			if (contents.size() > 0)
				firstline = contents.get(0);
			
			// No line produced a command, for example on empty input, so null is returned and the
			// callers below treat the text as unrecognised.
			if (firstline == null || firstline.mCommand == null)
				return cf;
			
			// The command of the first parsed line must equal VCARD ignoring case; anything else
			// leaves cf null.
			if (firstline.mCommand.equalsIgnoreCase("VCARD"))
				cf = new vCardData(contents);
			else if (firstline.mCommand.equalsIgnoreCase("VCALENDAR"))
				cf = new vCalendarData(strContent);
		}
		
		return cf;
	}
	
	/**
	 * Uses the same unfolding and splitting as getContentLines but stops at the first line that
	 * yields a command, returning that command, or null if no line does.
	 */
	private static String getFirstCommand(String strContent)
	{
		String[] clines;
	
		//fix for multi-line in contact data...i.e. notes
		String val = strContent.replace("\r\n ", "");
		val = val.replace("\r\n\t", "");
		val = val.replace("\r\n", "\n");
		
		clines = val.split("\n");
		
		
		if (clines == null || clines.length == 0)
			return null;
		
		ArrayList<String> cmdlines = new ArrayList<String>();
		int i = 0;
		
		for (i = 0; i < clines.length; ++i)
		{
			ContentLine ct = parseContentLine(clines[i]);
			
			if (ct != null && ct.mCommand != null)
				return ct.mCommand;				
		}
		
		return null;	//we are done
	}
	
	private static ArrayList<ContentLine> getContentLines(String strContent)
	{
		ArrayList<ContentLine> contentlines = null;

		String[] clines;
		
		//fix for multi-line in contact data...i.e. notes
		String val = strContent.replace("\r\n ", "");
		val = val.replace("\r\n\t", "");
		val = val.replace("\r\n", "\n");

		clines = val.split("\n");
		
		
		if (clines == null || clines.length == 0)
			return contentlines;
		
		contentlines = new ArrayList<ContentLine>();
		int i = 0;
		
		for (i = 0; i < clines.length; ++i)
		{
			ContentLine ct = parseContentLine(clines[i]);
			
			// Lines that give no command are dropped, so positions in this list need not match
			// line positions in the text.
			if (ct != null && ct.mCommand != null)
				contentlines.add(ct);
		}
		
		return contentlines;
	}
	
	/**
	 * Splits one line at the first unquoted colon. Text before it is broken at unquoted semicolons
	 * into command parts, and text after it into value parts. E.g. "TEL;TYPE=CELL:555" gives
	 * commands [TEL, TYPE=CELL] and values [555]; "N:Doe;John" gives values [Doe, John]. Double
	 * quotes stay in the text and stop ':' and ';' from splitting. Empty pieces are skipped, so
	 * "N:;John" gives values [John] only. An empty line returns null.
	 */
	private static ContentLine parseContentLine(String strLine)
	{
		ArrayList<String> cmdlines;
		ArrayList<String> vallines;
		ContentLine cl;
		boolean colonseen = false;
		
		cmdlines = new ArrayList<String>();
		vallines = new ArrayList<String>();
		cl = null;
		
		String currString = "";
		boolean bInQuote = false;
		int i = 0;
		char ch = ' ';
		
		
		// Check it's not an Image
		if(strLine.startsWith("PHOTO")) {
			cmdlines = new ArrayList<String>();
			vallines = new ArrayList<String>();
			colonseen = false;
					
			int ndxcol = strLine.lastIndexOf(':');
			
			if (ndxcol > 0)
			{
				cmdlines.add("PHOTO");
				vallines.add(strLine.substring(ndxcol + 1));
				cl = new ContentLine(cmdlines,vallines);
			}
		}
		else
		{
		
			cmdlines = new ArrayList<String>();
			vallines = new ArrayList<String>();
			colonseen = false;
			
			for (i = 0; i < strLine.length(); ++i)
			{
				ch = strLine.charAt(i);
					
				if (ch == '"')
				{
					if (!bInQuote)
						bInQuote = true;
					else
						bInQuote = false;
						
					currString = currString + ch;
				}
				else if (bInQuote == false && ch == ':' && !colonseen)
				{
					if (currString.length() > 0)
					{
						//We are done witht he commandline
						cmdlines.add(currString);
						currString = "";
						colonseen = true;
					}
				}
				else if (bInQuote == false && ch == ';')
				{
					if (currString.length() > 0)
					{
						if (colonseen)
						{
						    //Need to convert to UTF-8 for Non Engligh Languages
	    						if(strLine.toLowerCase().contains("charset=utf-8"))
    						    {
						        byte[] iso = currString.getBytes(StandardCharsets.ISO_8859_1);
						        currString = new String(iso, StandardCharsets.UTF_8);
    						    }
						    
							vallines.add(currString);
						}
						else
							cmdlines.add(currString);
						
						currString = "";
					}
				}
				else
					currString = currString + ch;			
			}
				
			if (currString.length() > 0)
			{
				if (colonseen)
				{
				    //Need to convert to UTF-8 for Non Engligh Languages
						if(strLine.toLowerCase().contains("charset=utf-8"))
					    {
				        byte[] iso = currString.getBytes(StandardCharsets.ISO_8859_1);
				        currString = new String(iso, StandardCharsets.UTF_8);
					    }

				    vallines.add(currString);
				
				}
				else
					cmdlines.add(currString);
			}
				
			if (cmdlines.size() > 0 || vallines.size() > 0)
				cl = new ContentLine(cmdlines,vallines);
		}
		
		return cl;
		
	}

	/**
	 * File URIs are read from their path, content URIs through the content resolver and any other
	 * scheme is opened as a URL. ISO-8859-1 keeps the bytes intact for the UTF-8 re-decode. Any
	 * failure is logged and yields null.
	 */
	public static Contact parseContactData(Intent data)
	{
		try 
		{
			InputStreamReader isr;
			
			// getScheme() is null when the Intent has no scheme; the resulting exception is caught
			// below and null is returned.
			if (data.getScheme().equalsIgnoreCase("file"))				
				isr = new InputStreamReader(new FileInputStream(data.getData().getPath()),StandardCharsets.ISO_8859_1);
			else if (data.getScheme().equalsIgnoreCase("content"))
				isr = new InputStreamReader(MainApp.Instance.getContentResolver().openInputStream(data.getData()),StandardCharsets.ISO_8859_1);
			else
			{
				URL url = new URL(data.getDataString());
				URLConnection urlConnection = url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());	

			    isr = new InputStreamReader(in, StandardCharsets.ISO_8859_1);
			}
			
			return parseContactData(isr);
		}
		catch (Exception e) 
		{
			CallLogger.Log("Exception parsing vcf", e);
		}

		return null;
	}
	
	
	/**
	 * Lines are rejoined with CRLF because parseFile's unfolding only recognises CRLF followed by
	 * a space or tab. Only an exact vCardData result is accepted, since getClass().equals excludes
	 * subclasses; otherwise, or on a read error, null is returned.
	 */
	public static Contact parseContactData(InputStreamReader isr)
	{
		try
		{
			BufferedReader br = new BufferedReader(isr);

			String contactdata = "";
			while (true)
			{
				String sline = br.readLine();
				
				if (sline == null)
					break;
				
				contactdata += sline + "\r\n";
			}
			
			BaseContentFile bf = BaseContentFile.parseFile(contactdata);
			
			if (bf != null && bf.getClass().equals(vCardData.class))
			{
				Contact c = ((vCardData)bf).getContact();
				return c;
			}
		}
		catch (FileNotFoundException e) 
		{
			return null;
		}
		catch (IOException e) 
		{
			return null;
		}
		
		return null;
	}
	
	/**
	 * Returns the first line whose command matches ignoring case, or null if none does.
	 */
	protected ContentLine getCommand(String str)
	{
		for (int i = 0; i < mContents.size(); ++i)
		{
			ContentLine line = mContents.get(i);
			
			if (line.mCommand != null && line.mCommand.equalsIgnoreCase(str))
				return line;
		}
		
		return null;
	}
	
	/**
	 * Collects every match in file order, giving an empty list rather than null when nothing
	 * matches.
	 */
	protected ArrayList<ContentLine> getCommands(String str)
	{
		ArrayList<ContentLine> cmds = new ArrayList<ContentLine>();
		
		for (int i = 0; i < mContents.size(); ++i)
		{
			ContentLine line = mContents.get(i);
			
			if (line.mCommand != null && line.mCommand.equalsIgnoreCase(str))
				cmds.add(line);
		}
		
		return cmds;
	}
	
	
	/**
	 * Unlike the contact path this decodes with the platform default charset, and the failure is
	 * logged without the exception.
	 */
	public static Event parseCalendarData(Intent data)
	{
		try 
		{
			InputStreamReader isr;
			
			if (data.getScheme().equalsIgnoreCase("file"))				
				isr = new InputStreamReader(new FileInputStream(data.getData().getPath()));
			else if (data.getScheme().equalsIgnoreCase("content"))
				isr = new InputStreamReader(MainApp.Instance.getContentResolver().openInputStream(data.getData()));
			else
			{
				URL url = new URL(data.getDataString());
				URLConnection urlConnection = url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());						    
			    isr = new InputStreamReader(in);
			}
			
			return parseCalendarData(isr);	
		}
		catch (Exception e) 
		{
			CallLogger.Log("Exception opening calendar file");
		}
		
		return null;
	}
	

	/**
	 * Same read-and-rejoin as parseContactData, but only an exact vCalendarData result is
	 * accepted.
	 */
	public static Event parseCalendarData(InputStreamReader isr)
	{
		try
		{
			BufferedReader br = new BufferedReader(isr);


			String eventdata = "";
			while (true)
			{
				String sline = br.readLine();
				
				if (sline == null)
					break;
				
				eventdata += sline + "\r\n";
			}
			
			BaseContentFile bf = BaseContentFile.parseFile(eventdata);
			
			if (bf != null && bf.getClass().equals(vCalendarData.class))
			{
				Event e = ((vCalendarData)bf).getEvent();
				return e;
			}
		}
		catch (FileNotFoundException e) 
		{
			return null;
		}
		catch (IOException e) 
		{
			return null;
		}
		
		return null;
	}
	

}
