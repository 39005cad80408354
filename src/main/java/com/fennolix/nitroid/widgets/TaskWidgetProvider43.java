/*
 * Four-by-three task widget: the base update flow with its own layout, and all six task rows
 * filled.
 */
package com.fennolix.nitroid.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;

import java.util.ArrayList;

public class TaskWidgetProvider43 extends TaskWidgetProvider
{

	@Override
	protected RemoteViews getRemoteViews()
	{
		RemoteViews views = new RemoteViews(MainApp.Instance.getPackageName(), R.layout.widget_task_4_3);
		return views;
	}

	/**
	 * Calls updateTasks for every index and removes the four-row cap, so rows 1 to 6 can all show
	 * tasks.
	 */
	@Override
	protected void updateTasksSafe(RemoteViews views, Context context, int block, int subject, int body, int dueDate, ArrayList<Task> evts, int i)
	{
	    updateTasks(views, context, block, subject, body, dueDate, evts, i);
	}
	

}
