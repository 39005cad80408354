/*
 * Fills the large mail widget. It asks MailMessage.getWidgetMail for as many mails as the widget
 * has rows, hands each row's view ids and index to the inherited updateMail, and wires the widget
 * body to ViewEmail and the compose button to the send-mail action. When locked, only the overlay
 * is shown and the rows are not touched.
 */
package com.fennolix.nitroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RemoteViews;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Large mail widget: the newest received mails of every folder, narrowed by the mail list's
 * current filter when the user applies filters to the widget (MailMessage.getWidgetMail).
 */
public class HCEmailWidgetProvider extends MailWidgetProvider
{
    /**
     * Each row lists the container, the first text view and the second text view, in that order,
     * as updateMail receives them. The row count also sets the mail limit.
     */
    private static final int[][] ROWS = {
        { R.id.line1, R.id.message1, R.id.message1_from }, { R.id.line2, R.id.message2, R.id.message2_from },
        { R.id.line3, R.id.message3, R.id.message3_from }, { R.id.line4, R.id.message4, R.id.message4_from },
        { R.id.line5, R.id.message5, R.id.message5_from }, { R.id.line6, R.id.message6, R.id.message6_from } };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
            SecurityConfig sc = SecurityConfig.getConfig(db, "Exchange Mail");
            RemoteViews views = new RemoteViews(MainApp.Instance.getPackageName(), R.layout.widget_emails_4_3);

            if (isWidgetDisabled(sc))
            {
                CallLogger.Log("Widget Disabled or timed out, locking HC Mail Widget");
                CalendarWidgetProvider.showLock(views);
            }
            else
            {
                CalendarWidgetProvider.hideLock(views);
                // The same list goes to every row, and updateMail picks the entry at index i.
                ArrayList<DBBase> mails = MailMessage.getWidgetMail(db, ROWS.length);
                for (int i = 0; i < ROWS.length; i++)
                    updateMail(views, context, ROWS[i][0], ROWS[i][1], ROWS[i][2], mails, i);
            }

            Intent intent = new Intent(context, ViewEmail.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, 0));

            Intent newMessageintent = new Intent("windroid.SEND_MAIL");
            newMessageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 is shared with the body intent. The intents differ, one naming a
            // component and one an action, so they stay separate PendingIntents.
            views.setOnClickPendingIntent(R.id.BtnCompose, PendingIntent.getActivity(context, 0, newMessageintent, 0));

            appWidgetManager.updateAppWidget(appWidgetIds, views);
        }
        catch (Exception ex)
        {
            CallLogger.Log("Updating HC mail widget failed", ex);
        }
        finally
        {
            BaseServiceProvider.cleanupDatabases();
        }
    }
}
