/*
 * Sends mail data to a smartwatch app as a broadcast Intent. broadcastObjects re-reads each
 * message from the app database and packs its ID, received time, subject, sender and plain-text
 * body into five string-list extras. nukeEvents and broadcastEvent write log lines. Each method
 * catches and logs exceptions.
 */
package com.fennolix.nitroid.helpers;

import android.content.Intent;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class SmartWatchUpdater
{
	public static void nukeEvents()
	{
		try
		{
			CallLogger.Log("Sending broadcast to nuke smartwatch");
		}
        catch (Exception e)
        {
            CallLogger.Log("Exception sending broadcast", e);
        }
	}

	public static void broadcastEvent(
			String UpdateAction, 
			String title, 
			String ticker,
			int nTotalNewMessages)
	{
		try
		{
            CallLogger.Log("Sending broadcast :"+UpdateAction+"->"+title);
		}
        catch (Exception e)
        {
            CallLogger.Log("Exception sending broadcast", e);
        }
	}


    public static void broadcastObjects(
            String UpdateAction,
            ArrayList<DBBase> objs)
    {
        try
        {
            // When the device policy requires encryption or a password, no mail content leaves the
            // app and only a log line is written.
            if (PolicyManager.polDeviceEncryptionRequired() || PolicyManager.polDevicePasswordEnabled())
                CallLogger.Log("Suppressing data broadcast to smartwatch, PIN or encryption is enabled");
            else
            {
                // A null or empty list sends nothing.
                if (objs!=null && objs.size() > 0)
                {
                    CallLogger.Log("Sending broadcast :"+UpdateAction+"->"+objs.size());
                    Intent resp = new Intent(UpdateAction);

                    ArrayList<String> MailIDs = new ArrayList<String>();
                    ArrayList<String> MailTimes = new ArrayList<String>();
                    ArrayList<String> Titles = new ArrayList<String>();
                    ArrayList<String> Froms = new ArrayList<String>();
                    ArrayList<String> Bodies = new ArrayList<String>();

                    for(int i=0; i< objs.size(); i++)
                    {
                        // Each element must be a MailMessage; otherwise the cast throws and the
                        // catch below drops the whole broadcast. Only its _id is used, to fetch
                        // the current row.
                        MailMessage msg = (MailMessage) objs.get(i);
                        msg = MailMessage.getMessageForID(BaseServiceProvider.getAppDatabase(), msg._id);
                        // Messages no longer in the database are skipped entirely. This keeps the
                        // five lists the same length, so index i refers to the same message in
                        // each.
                        if (msg != null)
                        {
                            MailIDs.add(msg.MessageID);
                            // The received time is sent as a decimal string of epoch milliseconds.
                            MailTimes.add(""+msg.ReceivedOn.getTime());
                            Titles.add(msg.Subject);
                            Froms.add(msg.StrFrom);
                            Bodies.add(msg.getPlainTextBody());
                        }
                    }

                    resp.putExtra("windroid.extra.SMARTWATCH_MAILIDS", MailIDs);
                    resp.putExtra("windroid.extra.SMARTWATCH_MAILTIMES", MailTimes);
                    resp.putExtra("windroid.extra.SMARTWATCH_MAILTITLES", Titles);
                    resp.putExtra("windroid.extra.SMARTWATCH_MAILFROMS", Froms);
                    resp.putExtra("windroid.extra.SMARTWATCH_MAILBODIES", Bodies);
                    MainApp.Instance.sendBroadcast(resp);
                }
            }
        }
        catch (Exception e)
        {
            CallLogger.Log("Exception sending broadcast", e);
        }
    }
}
