/*
 * Renders the task widget. Each update reads the account, security config and active tasks, then
 * either shows a lock or fills up to six rows with subject, body and due date. It attaches tap
 * targets for the task list, a new-task editor and each task. Subclasses change the layout and row
 * limit through getRemoteViews and updateTasksSafe, and forceUpdate refreshes every task widget
 * provider by broadcast.
 */
package com.fennolix.nitroid.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.fennolix.crypto.PINManager;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.ViewTasks;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class TaskWidgetProvider extends AppWidgetProvider
{

    /**
     * A deletion with a valid single id is forwarded to onDeleted here, and every other action
     * goes to the base class.
     */
    @Override
    public void onReceive(Context ctx, Intent data)
    {
        final String action = data.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            final int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                this.onDeleted(ctx, new int[]
                { appWidgetId });
            }
        }
        else
        {
            super.onReceive(ctx, data);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        final int N = appWidgetIds.length;

        // All the given ids receive the one RemoteViews built in updateWidget.
        updateWidget(appWidgetManager, context, appWidgetIds);

    }

    /**
     * Any exception skips the updateAppWidget call, and the finally block releases the databases
     * on every path.
     */
    private void updateWidget(AppWidgetManager appWidgetManager, Context context, int[] appWidgetIds)
    {
        try
        {
            AccountParameters ap = BaseServiceProvider.getAccountInfo(context, "Exchange Mail");
            SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
            SecurityConfig sc = SecurityConfig.getConfig(db, "Exchange Mail");
            RemoteViews views = getRemoteViews();
            // Tasks are queried before the lock checks, so the query runs even when locked. With no
            // account the list stays empty.
            ArrayList<Task> tasks = ap == null ? null : Task.getActiveTasksForWidgets(db, ap.getFilterTasks());

            // The disable policy is tested on its own first so the log names the cause.
            // isWidgetDisabled repeats that test, so its branch is reached only for a decrypt
            // failure or an expired PIN.
            if (PolicyManager.polDisableTaskWidget())
            {
                CallLogger.Log("Widget Disabled, locking Task Widget");
                CalendarWidgetProvider.showLock(views);
            }
            else
            if (isWidgetDisabled(sc))
            {
                CallLogger.Log("PIN Expired, locking Task Widget");
                CalendarWidgetProvider.showLock(views);
            }
            else
            {
                CalendarWidgetProvider.hideLock(views);
                
                // This class fills only indexes 0 to 3, so rows 5 and 6 stay as the layout defines
                // them. With no account, tasks is null and every filled row is hidden.
                updateTasksSafe(views, context, R.id.line1, R.id.message1, R.id.message1_from, R.id.dueDateTV1, tasks, 0);
                updateTasksSafe(views, context, R.id.line2, R.id.message2, R.id.message2_from, R.id.dueDateTV2, tasks, 1);
                updateTasksSafe(views, context, R.id.line3, R.id.message3, R.id.message3_from, R.id.dueDateTV3, tasks, 2);
                updateTasksSafe(views, context, R.id.line4, R.id.message4, R.id.message4_from, R.id.dueDateTV4, tasks, 3);
                updateTasksSafe(views, context, R.id.line5, R.id.message5, R.id.message5_from, R.id.dueDateTV5, tasks, 4);
                updateTasksSafe(views, context, R.id.line6, R.id.message6, R.id.message6_from, R.id.dueDateTV6, tasks, 5);
                
            }

            Intent intent = new Intent(context, ViewTasks.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget, pendingIntent);

            // Compose button opens the task editor
            Intent newMessageintent = new Intent("windroid.EDIT_TASK");
            newMessageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, newMessageintent, 0);
            views.setOnClickPendingIntent(R.id.BtnComposeTask, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetIds, views);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            BaseServiceProvider.cleanupDatabases();
        }
    }

    protected RemoteViews getRemoteViews()
    {
        RemoteViews views = new RemoteViews(MainApp.Instance.getPackageName(), R.layout.widget_task);
        return views;
    }
    
    /**
     * Caps this widget at four rows: an i of 4 or more does nothing.
     */
    protected void updateTasksSafe(RemoteViews views, Context context, int block, int subject, int body, int dueDate, ArrayList<Task> evts, int i)
    {
        if(i<4)
            updateTasks(views, context, block, subject, body, dueDate, evts, i);
    }

    /**
     * Fills one row from evts[i], or hides it when the list is null or too short. Text is written
     * either way, so a hidden row is cleared. There is no type check or catch here, so an
     * exception propagates to updateWidget's catch and no widget update is sent.
     */
    protected void updateTasks(RemoteViews views, Context context, int block, int subject, int body, int dueDate, ArrayList<Task> evts, int i)
    {
        String subjectText = "";
        String dueDateText = "";
        String bodyText = "";
        if (evts!= null && evts.size() > i)
        {
            Task evt = evts.get(i);
            subjectText = evt.Subject;
            dueDateText = evt.getTimingString();
            bodyText = evt.Body;
            
            // Overdue tasks get a light red due date; all others use the sym_darl_grey color
            // resource.
            if(evt.isOverDue())
                views.setTextColor(dueDate, Color.rgb(0xff, 0x60, 0x60));
            else
                views.setTextColor(dueDate, context.getResources().getColor(R.color.sym_darl_grey));

            views.setViewVisibility(block, View.VISIBLE);
            
            Intent intent = new Intent();
            intent.setAction("windroid.SHOW_TASK");
            intent.putExtra("windroid.extra.ITEM_ID", (long) evt._id);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // evt._id as the request code keeps each row's PendingIntent distinct, since intents
            // that differ only in extras would otherwise share one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, evt._id, intent, 0);
            views.setOnClickPendingIntent(block, pendingIntent);
        }
        else
        {
            views.setViewVisibility(block, View.GONE);
        }

        views.setTextViewText(subject, subjectText);
        views.setTextViewText(body, bodyText);
        views.setTextViewText(dueDate, dueDateText);
    }

    static int tmpid = 1;

    /**
     * Sends an explicit update broadcast with the current ids to each of the three task providers,
     * using the application instance when ctx is null.
     */
    public static void forceUpdate(Context ctx)
    {
        if (ctx == null)
        {
            ctx = MainApp.Instance;
        }
        int[] ids;
        Intent intent;
        // Regular Task Widget
        ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, TaskWidgetProvider.class));
        intent = new Intent(ctx, TaskWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);

        // 4x3 Task Widget
        ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, TaskWidgetProvider43.class));
        intent = new Intent(ctx, TaskWidgetProvider43.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);

        // HC Task Widget
        
        ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, HCTaskWidgetProvider.class));
        intent = new Intent(ctx, HCTaskWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);
    }

    /**
     * Locked on a decrypt failure, on the task-widget disable policy, or when widget data is
     * hidden on lock and a non-null config reports an expired PIN.
     */
    protected boolean isWidgetDisabled(SecurityConfig sc)
    {
        return !PINManager.isAbleToDecryptData() || PolicyManager.polDisableTaskWidget() || (PolicyManager.getHideWidgetDataWhenLocked() && sc != null && sc.isPINExpired());
    }
}
