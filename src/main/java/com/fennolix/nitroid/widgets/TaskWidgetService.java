/*
 * Gives each bound list a TaskRemoteViewsFactory built from the application context and the
 * adapter intent, which carries the widget id.
 */
package com.fennolix.nitroid.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the rows of the HC task list widget.
 */
public class TaskWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new TaskRemoteViewsFactory(getApplicationContext(), intent);
    }
}
