/*
 * Defines what a screen hands to RefreshManager: its view type, a handler and the task posted to
 * refresh it.
 */
package com.fennolix.nitroid.helpers;

import android.os.Handler;

public interface RefreshableView
{
    public enum VIEW_TYPE { None, EmailList, ContactsList, MainScreen, Calendar, Tasks, Notes }

    VIEW_TYPE getViewType();

    Handler getHandler();

    Runnable getRefresher();

    public void doRefreshView();
}
