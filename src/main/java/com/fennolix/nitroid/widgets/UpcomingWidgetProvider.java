/*
 * Reuses the calendar widget but sets its own title, widens the window from 1 to 7 and fills all
 * six rows. Only events that have not ended are listed.
 */
package com.fennolix.nitroid.widgets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.RemoteViews;

import com.fennolix.data.appobjects.Event;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;

/**
 * Calendar widget of the coming week: the next six appointments that have not ended.
 */
public class UpcomingWidgetProvider extends CalendarWidgetProvider
{
    @Override
    protected void fillViews(RemoteViews views, Context context, SQLiteDatabase db)
    {
        views.setTextViewText(R.id.txtWidgetTitle, context.getString(R.string.daemon_upcoming));
        fillEvents(views, context, notEnded(Event.getEvents(db, StoopidHelpers.getTodayDateOnly(), 7)), 6);
    }

    public static void forceUpdate(Context ctx)
    {
        sendUpdate(ctx, UpcomingWidgetProvider.class);
    }
}
