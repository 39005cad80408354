/*
 * Supplies the rows of a task list widget. onCreate, which onDataSetChanged also reruns, reads the
 * active tasks for the mail account and copies each one's display values into a
 * TaskWidgetItemHolder. getViewAt turns one holder into a row view with a fill-in intent naming
 * the task. mTasks is the snapshot they share: it is null before loading, after a query that
 * throws, and after onDestroy, and getCount then reports zero rows.
 */
package com.fennolix.nitroid.widgets;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

class TaskRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    /**
     * Used only for its package name when building row views; the data load uses MainApp.Instance
     * instead.
     */
    private Context mContext;

    private ArrayList<Object> mTasks = null;

    /**
     * The intent is not read.
     */
    public TaskRemoteViewsFactory(Context context, Intent intent)
    {
        mContext = context;
    }

    public int getCount()
    {
        return mTasks != null ? mTasks.size() : 0;
    }

    public long getItemId(int position)
    {

        return (long) position;
    }

    /**
     * Returning null lets the host show its default loading view while rows are built.
     */
    public RemoteViews getLoadingView()
    {
        return null;
    }

    /**
     * Returns null when nothing is loaded, when the item is not a TaskWidgetItemHolder, or when
     * building fails. An out-of-range position throws inside the try and is logged.
     */
    public RemoteViews getViewAt(int position)
    {
        try
        {
            if (mTasks != null)
            {
                Object obj = mTasks.get(position);

                if (obj instanceof TaskWidgetItemHolder)
                {
                    TaskWidgetItemHolder tsk = (TaskWidgetItemHolder) obj;

                    RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_hctaskrow);

                    // Without a category color the tab is set to 0, which is fully transparent.
                    if (tsk.CategoryColor != null)
                    {
                        rv.setInt(R.id.layCatTab, "setBackgroundColor", tsk.CategoryColor);
                    }
                    else
                    {
                        rv.setInt(R.id.layCatTab, "setBackgroundColor", 0);
                    }

                    rv.setTextViewText(R.id.TaskSubject, tsk.Subject);
                    rv.setTextViewText(R.id.TaskSubjectBold, tsk.Subject);
                    rv.setViewVisibility(R.id.imgTaskReminder, (tsk.HasReminder ? (View.VISIBLE) : (View.GONE)));
                    rv.setTextViewText(R.id.TaskWhen, tsk.DueDateString);
                    rv.setTextViewText(R.id.TaskDescription, tsk.BodyPrefix);
                    rv.setImageViewResource(R.id.imgTaskNotation, tsk.IsComplete ? R.drawable.z_task_complete : R.drawable.z_task_incomplete);

                    // Both branches set the same properties (the background and which subject view
                    // shows), so no value from another task can carry over when the host reuses a
                    // row view. Completed rows get a grey wash at alpha 0x88 and the plain
                    // subject; open rows show the bold subject, in red when overdue.
                    if (tsk.IsComplete)
                    {
                        int col = Color.argb(0x88, 0xcc, 0xcc, 0xcc);

                        rv.setInt(R.id.layFullLine, "setBackgroundColor", col);
                        rv.setViewVisibility(R.id.TaskSubjectBold, View.GONE);
                        rv.setViewVisibility(R.id.TaskSubject, View.VISIBLE);
                    }
                    else
                    {
                        rv.setInt(R.id.layFullLine, "setBackgroundColor", 0);
                        rv.setViewVisibility(R.id.TaskSubjectBold, View.VISIBLE);
                        rv.setViewVisibility(R.id.TaskSubject, View.GONE);

                        if (tsk.IsPast)
                        {
                            rv.setTextColor(R.id.TaskSubjectBold, Color.rgb(0xff, 0x00, 0x00));
                        }
                        else
                        {
                            rv.setTextColor(R.id.TaskSubjectBold, Color.rgb(0x00, 0x00, 0x00));
                        }
                    }

                    // Set a fill-in intent so that the clicked task can be
                    // identified by the pending intent template.
                    Bundle extras = new Bundle();
                    extras.putString("windroid.extra.OBJECT_ID", tsk.TaskID);
                    extras.putInt("windroid.extra.OBJECT_TYPE", 4);
                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtras(extras);
                    rv.setOnClickFillInIntent(R.id.layFullLine, fillInIntent);
                    return rv;
                }
            }

        }
        catch (Exception ex)
        {
            CallLogger.Log("Updating task widget data exception " + ex.getMessage());
        }
        return null;

    }

    public int getViewTypeCount()
    {
        // Treat all items in the ListView the same
        return 1;
    }

    public boolean hasStableIds()
    {
        // ids are positions, which change when the list does
        return false;
    }

    /**
     * mTasks is reset first, so a reload that throws before the list is built leaves zero rows
     * instead of the previous data. A null account makes ap.getFilterTasks() throw, which is
     * caught the same way. The finally block releases the databases on every path.
     */
    public void onCreate()
    {
        mTasks = null;

        try
        {
            AccountParameters ap = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
            SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, true);
            ArrayList<Task> objs = Task.getActiveTasks(db, ap.getFilterTasks());
            if (objs != null)
            {
                mTasks = new ArrayList<Object>();

                for (int i = 0; i < objs.size(); i++)
                {
                    Task tsk = objs.get(i);
                    TaskWidgetItemHolder twi = new TaskWidgetItemHolder();

                    if (tsk.BodyAbstract != null)
                    {
                        String body = tsk.BodyAbstract.trim();
                        // The body is trimmed and cut to at most 200 characters, then a space is
                        // appended. Example: a 350-character body keeps its first 200, and an
                        // empty one becomes a single space. A null body keeps the holder's
                        // default.
                        twi.BodyPrefix = body.substring(0, Math.min(200, body.length())) + " ";
                    }
                  
                    twi.CategoryColor = tsk.getCategoryColor();
                    twi.DueDateString = tsk.getWidgetTimingString() + " ";
                    twi.HasReminder = tsk.ReminderStatus == 1;
                    twi.IsPast = tsk.isOverDue();
                    twi.IsComplete = tsk.IsComplete;
                    twi.Subject = tsk.Subject + " ";
                    twi.TaskID = tsk.TaskID;

                    mTasks.add(twi);
                }
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            BaseServiceProvider.cleanupDatabases();
        }

    }

    /**
     * A data change reruns the full load and replaces the snapshot.
     */
    public void onDataSetChanged()
    {
        onCreate();
    }

    /**
     * After this, getCount returns 0 until the next load.
     */
    public void onDestroy()
    {
        mTasks = null;
    }
}
