/*
 * Draws the calendar widget. It looks up the account and security config, then either shows the
 * lock overlay or fills the event rows, wires up the tap targets, and pushes one RemoteViews to
 * every widget id. fillViews and fillEvents are the hooks that subclasses reuse:
 * UpcomingWidgetProvider overrides fillViews but keeps the row filling. The static showLock,
 * hideLock and sendUpdate methods are shared by the other widget providers. Every update releases
 * the databases in finally, whether it succeeded or not.
 */
package com.fennolix.nitroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.RemoteViews;

import com.fennolix.crypto.PINManager;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * App widget that lists the rest of today's appointments, or shows the lock overlay when the PIN
 * state forbids showing calendar data. The lock overlay (layWidgetLock) is in every widget layout,
 * so showLock/hideLock serve all widgets.
 */
public class CalendarWidgetProvider extends AppWidgetProvider
{

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            AccountParameters ap = BaseServiceProvider.getAccountInfo(context, "Exchange Mail");
            SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
            SecurityConfig sc = SecurityConfig.getConfig(db, "Exchange Mail");
            RemoteViews views = new RemoteViews(MainApp.Instance.getPackageName(), R.layout.widget_calendar);

            // A missing account locks the widget just like an expired PIN does.
            if (ap == null || isWidgetDisabled(sc))
            {
                CallLogger.Log("Widget Disabled or timed out, locking " + getClass().getSimpleName());
                showLock(views);
            }
            else
            {
                hideLock(views);
                fillViews(views, context, db);
            }

            Intent intent = new Intent("windroid.VIEW_CALENDAR_DAY");
            intent.putExtra("windroid.extra.SHOW_TODAY", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Both buttons use request code 0, but their intents have different actions, so each
            // keeps its own PendingIntent.
            views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, 0));

            // New appointment button opens the event editor
            Intent newEvent = new Intent("windroid.EDIT_EVENT");
            newEvent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            views.setOnClickPendingIntent(R.id.BtnComposeEvent, PendingIntent.getActivity(context, 0, newEvent, 0));

            // The same views go to all ids, so every calendar widget instance looks the same.
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        }
        catch (Exception ex)
        {
            // On any failure the widgets keep whatever they showed before, because updateAppWidget
            // is never reached.
            CallLogger.Log("Updating calendar widget failed", ex);
        }
        finally
        {
            BaseServiceProvider.cleanupDatabases();
        }
    }

    /** Today's appointments that have not ended yet, four rows. */
    protected void fillViews(RemoteViews views, Context context, SQLiteDatabase db)
    {
        // The same call with 7 instead of 1 feeds the upcoming widget.
        fillEvents(views, context, notEnded(Event.getEvents(db, StoopidHelpers.getTodayDateOnly(), 1)), 4);
    }

    protected static ArrayList<Event> notEnded(ArrayList<Event> evts)
    {
        // Always returns a list, empty for null input, so fillEvents can call size() without a
        // null check.
        ArrayList<Event> res = new ArrayList<Event>();
        long now = System.currentTimeMillis();
        if (evts != null)
            for (Event evt : evts)
                if (evt.EndDateTime == null || evt.EndDateTime.getTime() > now)
                    res.add(evt);
        return res;
    }

    /**
     * One row per entry, with the columns container, subject, location and time. The array has six
     * rows, enough for the upcoming widget; the day widget uses four.
     */
    private static final int[][] ROWS = {
        { R.id.line1, R.id.message1, R.id.message1_from, R.id.dueDateTV1 },
        { R.id.line2, R.id.message2, R.id.message2_from, R.id.dueDateTV2 },
        { R.id.line3, R.id.message3, R.id.message3_from, R.id.dueDateTV3 },
        { R.id.line4, R.id.message4, R.id.message4_from, R.id.dueDateTV4 },
        { R.id.line5, R.id.message5, R.id.message5_from, R.id.dueDateTV5 },
        { R.id.line6, R.id.message6, R.id.message6_from, R.id.dueDateTV6 } };

    /** Subject, location and time of the first nRows events; the other rows are hidden. */
    protected void fillEvents(RemoteViews views, Context context, ArrayList<Event> evts, int nRows)
    {
        // All six rows are written on every call so that rows left over from an earlier, longer
        // list get cleared. For example, with nRows 4 and 3 events, rows 0 to 2 are shown and rows
        // 3 to 5 are set GONE.
        for (int i = 0; i < ROWS.length; i++)
        {
            int[] row = ROWS[i];
            Event evt = i < nRows && i < evts.size() ? evts.get(i) : null;
            views.setViewVisibility(row[0], evt == null ? View.GONE : View.VISIBLE);
            views.setTextViewText(row[1], evt == null || evt.Subject == null ? "" : evt.Subject);
            views.setTextViewText(row[2], evt == null || evt.Location == null ? "" : evt.Location);
            views.setTextViewText(row[3], evt == null ? "" : Event.getWidgetTimingString(evt.IsAllDay, evt.StartDateTime, evt.EndDateTime));
            if (evt != null)
            {
                Intent intent = new Intent("windroid.SHOW_EVENT");
                intent.putExtra("windroid.extra.ITEM_ID", (long) evt._id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The row id as request code keeps each row's PendingIntent distinct.
                views.setOnClickPendingIntent(row[0], PendingIntent.getActivity(context, evt._id, intent, 0));
            }
        }
    }

    protected boolean isWidgetDisabled(SecurityConfig sc)
    {
        // The lock applies when data can't be decrypted at all. It also applies when policy hides
        // widget data and the PIN has expired. A null config skips the expiry test.
        return !PINManager.isAbleToDecryptData() || (PolicyManager.getHideWidgetDataWhenLocked() && sc != null && sc.isPINExpired());
    }

    public static void showLock(RemoteViews views)
    {
        views.setViewVisibility(R.id.layWidgetLock, View.VISIBLE);
    }

    public static void hideLock(RemoteViews views)
    {
        views.setViewVisibility(R.id.layWidgetLock, View.GONE);
    }

    public static void forceUpdate(Context ctx)
    {
        sendUpdate(ctx, CalendarWidgetProvider.class);
    }

    /** An explicit update broadcast to one provider class, for all its widget ids. */
    static void sendUpdate(Context ctx, Class<?> provider)
    {
        if (ctx == null)
        {
            // A null context falls back to the application instance, so callers without a context
            // can still refresh.
            ctx = MainApp.Instance;
        }
        // Finds the ids of every placed instance of this provider. With none placed the array is
        // empty, and the broadcast updates nothing.
        int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, provider));
        // The intent is explicit, so only the named provider class receives the update.
        Intent intent = new Intent(ctx, provider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);
    }
}
