/*
 * Shows the number of unread inbox mails, or the lock overlay when isWidgetDisabled says so.
 * Tapping the widget opens ViewEmail. It borrows the lock toggles and the update broadcast from
 * CalendarWidgetProvider, and it releases the databases after every update.
 */
package com.fennolix.nitroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RemoteViews;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

/**
 * Small mail widget showing the number of unread mails in the inbox; locked like the mail widget.
 */
public class CountWidgetProvider extends MailWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
            SecurityConfig sc = SecurityConfig.getConfig(db, "Exchange Mail");
            RemoteViews views = new RemoteViews(MainApp.Instance.getPackageName(), R.layout.widget_count);

            if (isWidgetDisabled(sc))
            {
                CallLogger.Log("Widget Disabled or timed out, locking Count Widget");
                CalendarWidgetProvider.showLock(views);
            }
            else
            {
                CalendarWidgetProvider.hideLock(views);
                // getMessageCounts fills these wrappers as out-parameters. Only the unread value
                // is shown.
                IntWrapper nTotal = new IntWrapper(0);
                IntWrapper nUnread = new IntWrapper(0);
                Folder inbox = Folder.getInboxFolder(db);
                // Without an inbox folder the counts stay at their initial 0, so the widget reads
                // "0" instead of failing.
                if (inbox != null)
                    MailMessage.getMessageCounts(db, inbox.FolderID, nTotal, nUnread, false);
                views.setTextViewText(R.id.txtCount, String.valueOf(nUnread.Value));
            }

            Intent intent = new Intent(context, ViewEmail.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, 0));

            appWidgetManager.updateAppWidget(appWidgetIds, views);
        }
        catch (Exception ex)
        {
            // A failure leaves the previous count on screen.
            CallLogger.Log("Updating count widget failed", ex);
        }
        finally
        {
            BaseServiceProvider.cleanupDatabases();
        }
    }

    public static void forceUpdate(Context ctx)
    {
        // Sends the explicit update broadcast to every CountWidgetProvider instance.
        CalendarWidgetProvider.sendUpdate(ctx, CountWidgetProvider.class);
    }
}
