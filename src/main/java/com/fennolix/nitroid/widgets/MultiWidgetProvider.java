/*
 * Picks which widget to draw from the account's widget mode, then delegates the whole update to a
 * new provider of that kind. The chosen provider applies its own layout, lock overlay and click
 * targets.
 */
package com.fennolix.nitroid.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Widget that shows mail, the calendar or tasks, as the account's widget mode says
 * (AccountParameters.getWidgetMode); each mode is drawn by the widget of that kind.
 */
public class MultiWidgetProvider extends AppWidgetProvider
{
    public enum MODES { Email, Calendar, Tasks }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        AccountParameters ap = BaseServiceProvider.getAccountInfo(context, "Exchange Mail");
        // Without an account the widget falls back to mail mode.
        MODES mode = ap == null ? MODES.Email : ap.getWidgetMode();
        AppWidgetProvider drawer = mode == MODES.Calendar ? new CalendarWidgetProvider()
                : mode == MODES.Tasks ? new TaskWidgetProvider() : new MailWidgetProvider();
        drawer.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void forceUpdate(Context ctx)
    {
        // Updates only MultiWidgetProvider instances. The single-purpose widgets need their own
        // forceUpdate.
        CalendarWidgetProvider.sendUpdate(ctx, MultiWidgetProvider.class);
    }
}
