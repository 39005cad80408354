/*
 * Sends HTML content or a file attachment to a printing activity, using BreezyIntent when it
 * reports it is available and the app's PrintDialogActivity otherwise. print and printAttachment
 * make that choice and catch launch failures. doGooglePrint and doGooglePrintAttachment build the
 * PrintDialogActivity intents directly. isAttachmentMimePrintable is a separate case-insensitive
 * allow-list that callers can consult; printAttachment does not check it.
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.breezy.android.sdk.BreezyIntent;

import java.io.File;

public class PrinterHelpers {
	/**
	 * Null or empty HTML does nothing. Any exception from checking or starting either activity is
	 * logged and swallowed, so callers get no failure signal.
	 */
	public static void print(Activity act, String subject, String printableHTML) {
		if (StoopidHelpers.isNullOrEmpty(printableHTML) == false) {
			try	 {
				if (BreezyIntent.isIntentAvailable(act) == false) {
					doGooglePrint(act, subject, printableHTML);
				} else  {
					//Print via Breezy
					BreezyIntent intent = new BreezyIntent(printableHTML,true);
					// FLAG_ACTIVITY_NO_HISTORY keeps the printing activity out of the back stack
					// once the user leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);				
					act.startActivity(intent);
				}
			} catch(Exception e) {
				CallLogger.Log("Exception calling print", e);
			}
		}
	}		
	
	/**
	 * Passes the content as the "title" and "html" extras, which PrintDialogActivity must read
	 * under those keys; a null subject becomes "No Subject".
	 */
	public static void doGooglePrint(Activity act, String subject, String body) {
		Intent googlePrintIntent = new Intent(act,
				PrintDialogActivity.class);
		googlePrintIntent.putExtra("title", subject == null ? "No Subject" : subject);
		googlePrintIntent.putExtra("html", body);
		act.startActivity(googlePrintIntent);
	}
	
	/**
	 * Sends the file as a data URI plus MIME type rather than as an extra, and titles it with the
	 * file name only, without directories.
	 */
	public static void doGooglePrintAttachment(Activity act, String mimetype, String fileToPrint) {
		Intent googlePrintIntent = new Intent(act,PrintDialogActivity.class);
		
		File fl=new File(fileToPrint);
		
		googlePrintIntent.setDataAndType(Uri.fromFile(fl), mimetype);
		googlePrintIntent.putExtra("title", fl.getName());
		act.startActivity(googlePrintIntent);
	}
	
	/**
	 * Both the path and the MIME type must be non-empty; otherwise nothing happens.
	 */
	public static void printAttachment(Activity act, String mimetype, String fileToPrint) {
		if (StoopidHelpers.isNullOrEmpty(fileToPrint) == false &&
		 StoopidHelpers.isNullOrEmpty(mimetype) == false) {			
			try	 {			
				if (BreezyIntent.isIntentAvailable(act) == false) {
					doGooglePrintAttachment(act, mimetype,fileToPrint);
				} else  {
					CallLogger.Log("Going to print attachment " + fileToPrint);
					
					Uri uri = Uri.parse( "file://" + fileToPrint);			
				
					BreezyIntent intent = new BreezyIntent(mimetype,uri);					
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);					
					act.startActivity(intent);
				}
			} catch(Exception e) {
				CallLogger.Log("Exception calling print", e);
			}
		}
	}	
	
	public static boolean isAttachmentMimePrintable(String strType)
	{
		// Matching is case-insensitive against a fixed list of text, PDF, RTF and Office types,
		// and null, empty or unlisted types return false. For example, "TEXT/HTML" gives true and
		// "image/png" gives false.
		boolean bIsPrintable = false;
			
		if (StoopidHelpers.isNullOrEmpty(strType) == false) {
			if (strType.equalsIgnoreCase("text/html")) {
			    //.jsp., .asp, .htm
			    bIsPrintable = true;
			  } else if (strType.equalsIgnoreCase("text/plain")) {
			    //Could be a .log or .txt
				bIsPrintable = true;
			  } else if (strType.equalsIgnoreCase("text/richtext")) {
			    //.rtx
				bIsPrintable = true;
			  } else if (strType.equalsIgnoreCase("text/rtf")) {
			    //.rtf
				bIsPrintable = true;
			  } else if (strType.equalsIgnoreCase("application/pdf")) {
				  bIsPrintable = true;
			 } else if (strType.equalsIgnoreCase("application/msword")) {
				  // The Office entries cover legacy binary formats and OpenXML documents,
				  // templates, macro-enabled files and add-in variants.
				  bIsPrintable = true;
			 } else if (strType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				  bIsPrintable = true;
			 } else if (strType.equalsIgnoreCase("application/vnd.ms-word.document.macroEnabled.12")) {
				  bIsPrintable = true;
			 } else if (strType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.template")) {
				  bIsPrintable = true;
			 } else if (strType.equalsIgnoreCase("application/vnd.ms-word.template.macroEnabled.12")) {
				  bIsPrintable = true;
			 } else if (strType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				  bIsPrintable = true;
			 } else if (strType.equalsIgnoreCase("application/vnd.ms-excel.sheet.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.template")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-excel.template.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-excel.sheet.binary.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-excel.addin.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-powerpoint.presentation.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-powerpoint.slideshow.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.template")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-powerpoint.template.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-powerpoint.addin.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.slide")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-powerpoint.slide.macroEnabled.12")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/oda")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-powerpoint")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-project")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-excel")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/vnd.ms-works")) {
				  bIsPrintable = true;
			} else if (strType.equalsIgnoreCase("application/rtf")) {
				  bIsPrintable = true;
			  } 
		}
		
    return bIsPrintable;
	}
}
