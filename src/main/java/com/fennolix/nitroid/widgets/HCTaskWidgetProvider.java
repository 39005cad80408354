/*
 * Binds the task list widget to TaskWidgetService. Each widget id gets its own RemoteViews
 * carrying an adapter intent, an empty view, and a click template that list rows complete with
 * fill-in extras. After all ids are updated, the list data is marked changed so the factory
 * reloads it. The lock overlay decides visibility only; the adapter is bound in both cases.
 */
package com.fennolix.nitroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.RemoteViews;

import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.ViewTasks;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Task list widget: a scrolling list of the active tasks, whose rows come from TaskWidgetService
 * (TaskRemoteViewsFactory). A tapped row opens the task screen with the task's TaskID.
 */
public class HCTaskWidgetProvider extends TaskWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
            SecurityConfig sc = SecurityConfig.getConfig(db, "Exchange Mail");
            // Views are built per id because both the adapter intent and the click template depend
            // on the widget id.
            for (int id : appWidgetIds)
            {
                RemoteViews views = new RemoteViews(MainApp.Instance.getPackageName(), R.layout.widget_hctasks);
                if (isWidgetDisabled(sc))
                {
                    CallLogger.Log("Widget Disabled or timed out, locking HC Task Widget");
                    CalendarWidgetProvider.showLock(views);
                }
                else
                    CalendarWidgetProvider.hideLock(views);

                Intent svc = new Intent(context, TaskWidgetService.class);
                svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                // the id in the data keeps the service intents of several widgets apart
                svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(R.id.lstWidget, svc);
                views.setEmptyView(R.id.lstWidget, R.id.txtWidgetEmpty);

                // rows fill in windroid.extra.OBJECT_ID (TaskID) and OBJECT_TYPE
                Intent show = new Intent("windroid.SHOW_TASK");
                show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Using the widget id as the request code, together with FLAG_UPDATE_CURRENT,
                // gives each widget its own template. It also refreshes that template's flags on
                // every update.
                views.setPendingIntentTemplate(R.id.lstWidget, PendingIntent.getActivity(context, id, show, PendingIntent.FLAG_UPDATE_CURRENT));

                Intent intent = new Intent(context, ViewTasks.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, 0));

                Intent newTask = new Intent("windroid.EDIT_TASK");
                newTask.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                views.setOnClickPendingIntent(R.id.BtnComposeTask, PendingIntent.getActivity(context, 0, newTask, 0));

                appWidgetManager.updateAppWidget(id, views);
            }
            // the list is read again by the factory
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lstWidget);
        }
        catch (Exception ex)
        {
            CallLogger.Log("Updating HC task widget failed", ex);
        }
        finally
        {
            BaseServiceProvider.cleanupDatabases();
        }
    }
}
