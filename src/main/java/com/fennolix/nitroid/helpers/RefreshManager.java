/*
 * Coordinates refreshes through shared static state. One registered view supplies a handler, a
 * refresh task and its view type, while callers mark view types as changed. performRefresh posts
 * the view's task if its type was marked, sends calendar, task and email change notifications,
 * clears the marks and updates all widgets. Marks build up across calls until the next
 * performRefresh.
 */
package com.fennolix.nitroid.helpers;

import android.os.Handler;

import com.fennolix.libraries.data.ExternalContentProvider;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.RefreshableView.VIEW_TYPE;
import com.fennolix.nitroid.widgets.CalendarWidgetProvider;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.nitroid.widgets.MultiWidgetProvider;
import com.fennolix.nitroid.widgets.TaskWidgetProvider;
import com.fennolix.nitroid.widgets.UpcomingWidgetProvider;

import java.util.Hashtable;

public class RefreshManager
{
    protected static RefreshableView mCurrentView = null;

    protected static Handler mRefreshHandler = null;
    protected static Runnable mRefreshRunner = null;
    protected static VIEW_TYPE mViewType = null;

    /**
     * Used as a set in which each key maps to itself, so the value check contains() in
     * performRefresh matches the same entries as containsKey(). It is created on the first
     * request.
     */
    protected static Hashtable<VIEW_TYPE, VIEW_TYPE> mChangedViewTypes = null;

    public static void registerRefresher(RefreshableView view)
    {
        mCurrentView = view;

        // A null view or a null type clears all three fields, so performRefresh posts nothing.
        if (view == null || view.getViewType() == null)
        {
            mRefreshHandler = null;
            mRefreshRunner = null;
            mViewType = null;
        }
        else
        {
            mRefreshHandler = view.getHandler();
            mRefreshRunner = view.getRefresher();
            mViewType = view.getViewType();
        }
    }

    public static void RequestViewRefresh(VIEW_TYPE ViewType)
    {
        if (mChangedViewTypes == null)
            mChangedViewTypes = new Hashtable<>();

        if (!mChangedViewTypes.containsKey(ViewType))
            mChangedViewTypes.put(ViewType, ViewType);

        // the main screen is refreshed along with any other view
        if (!mChangedViewTypes.containsKey(VIEW_TYPE.MainScreen))
            mChangedViewTypes.put(VIEW_TYPE.MainScreen, VIEW_TYPE.MainScreen);
    }

    public static void performRefresh()
    {
        try
        {
            // Posts the task on the view's own handler. For example, RequestViewRefresh(Tasks)
            // leaves {Tasks, MainScreen} marked, so a registered MainScreen view is refreshed.
            if (mViewType != null && mChangedViewTypes != null && mChangedViewTypes.containsKey(mViewType) && mRefreshHandler != null && mRefreshRunner != null)
                mRefreshHandler.post(mRefreshRunner);

            // A change to either calendar or tasks notifies both providers.
            if (mChangedViewTypes != null && (mChangedViewTypes.contains(VIEW_TYPE.Calendar) || mChangedViewTypes.contains(VIEW_TYPE.Tasks)))
            {
                ExternalContentProvider.notifyCalendarChange();
                ExternalContentProvider.notifyTaskChange();
            }

            if (mChangedViewTypes != null && mChangedViewTypes.contains(VIEW_TYPE.EmailList))
                ExternalContentProvider.notifyEmailChange();

            // Clearing after notifying means each mark triggers at most one refresh.
            if (mChangedViewTypes != null)
                mChangedViewTypes.clear();

            // Widgets are updated on every call, even when nothing was marked. Any Exception is
            // swallowed and not passed to the caller.
            forceWidgetUpdates();
        }
        catch(Exception eee)
        {
            // don't crash here, this is best effort
        }
    }

    public static void forceWidgetUpdates()
    {
        CalendarWidgetProvider.forceUpdate(MainApp.Instance);
        MailWidgetProvider.forceUpdate(MainApp.Instance);
        TaskWidgetProvider.forceUpdate(MainApp.Instance);
        MultiWidgetProvider.forceUpdate(MainApp.Instance);
        UpcomingWidgetProvider.forceUpdate(MainApp.Instance);
    }
    public static void forceTaskWidgetUpdates()
    {
        TaskWidgetProvider.forceUpdate(MainApp.Instance);
        MultiWidgetProvider.forceUpdate(MainApp.Instance);
    }
}
