/*
 * Renders the mail home-screen widget. On each update it reads the mail account, its security
 * config and the home mail list from the database. It then either covers the widget with a lock or
 * fills up to six rows with subject and sender, and wires tap targets that open mail screens.
 * Subclasses change the layout through getRemoteViews and the row limit through updateMailSafe.
 * The static forceUpdate methods trigger a refresh by broadcasting update intents to this and
 * related widget providers.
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
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.ViewEmail;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class MailWidgetProvider extends AppWidgetProvider
{

    /**
     * Deletion is handled here instead of by the base class: the single id in EXTRA_APPWIDGET_ID
     * is wrapped in a one-element array and passed to onDeleted, and a missing id, read as
     * INVALID_APPWIDGET_ID, is ignored. Every other action goes to AppWidgetProvider, which routes
     * update broadcasts to onUpdate.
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

        // One RemoteViews is built and pushed to all the given ids, so every instance of this
        // provider shows the same content.
        updateWidget(appWidgetManager, context, appWidgetIds);
    }

    /**
     * The database is opened at the start and cleanupDatabases runs in finally, so it is released
     * whether the update completes or throws. Any exception skips updateAppWidget, and the widgets
     * keep their previous views.
     */
    private void updateWidget(AppWidgetManager appWidgetManager, Context context, int[] appWidgetIds)
    {
        try
        {
            AccountParameters ap = BaseServiceProvider.getAccountInfo(context, "Exchange Mail");
            SQLiteDatabase db = BaseServiceProvider.getDatabase(context, true);
            SecurityConfig sc = SecurityConfig.getConfig(db, "Exchange Mail");

            // getRemoteViews is overridable, which is how the 4x3 subclass reuses this whole flow
            // with its own layout.
            RemoteViews views = getRemoteViews();

            // When locked the rows are not filled, but the click handlers below are still
            // attached, so tapping the widget still opens the mail activity.
            if (isWidgetDisabled(sc))
            {
                CallLogger.Log("Widget Disabled or timed out, locking Mail Widget");
                CalendarWidgetProvider.showLock(views);
            }
            else
            {
                CalendarWidgetProvider.hideLock(views);

                ArrayList<DBBase> mails = MailMessage.getHomeMail(db, ap);

                // Each call goes through updateMailSafe, which in this class only fills indexes 0
                // to 3, so rows 5 and 6 keep whatever the layout defines. Example: with three
                // mails, rows 1 to 3 show them and row 4 is hidden.
                updateMailSafe(views, context, R.id.line1, R.id.message1, R.id.message1_from, mails, 0);
                updateMailSafe(views, context, R.id.line2, R.id.message2, R.id.message2_from, mails, 1);
                updateMailSafe(views, context, R.id.line3, R.id.message3, R.id.message3_from, mails, 2);
                updateMailSafe(views, context, R.id.line4, R.id.message4, R.id.message4_from, mails, 3);
                updateMailSafe(views, context, R.id.line5, R.id.message5, R.id.message5_from, mails, 4);
                updateMailSafe(views, context, R.id.line6, R.id.message6, R.id.message6_from, mails, 5);
            }

            Intent intent = new Intent(context, ViewEmail.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 is also used for the compose intent below. The two PendingIntents
            // still differ because one names an explicit class and the other an action.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget, pendingIntent);

            // Compose button opens the mail composer
            Intent newMessageintent = new Intent("windroid.SEND_MAIL");
            newMessageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, newMessageintent, 0);
            views.setOnClickPendingIntent(R.id.BtnCompose, pendingIntent);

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

    /**
     * Caps the base widget at four rows: an i of 4 or more returns without touching that row's
     * views.
     */
    protected void updateMailSafe(RemoteViews views, Context context, int block, int message, int message_from, ArrayList<DBBase> mails, int i)
    {
        if (i < 4)
        {
            updateMail(views, context, block, message, message_from, mails, i);
        }
    }

    /**
     * Subclasses override this to supply a different layout, and every view id set later is looked
     * up in the layout returned here.
     */
    protected RemoteViews getRemoteViews()
    {
        RemoteViews views = new RemoteViews(MainApp.Instance.getPackageName(), R.layout.widget_emails);
        return views;
    }

    static int tmpid = 1;

    /**
     * Fills one row from mails[i]. The row is shown only when that index exists and the item's
     * runtime class is exactly MailMessage, because a subclass instance fails the getClass
     * comparison; otherwise the row is set GONE. Subject and sender text are written in every
     * case, so a hidden row is cleared to empty strings. Any Throwable is swallowed, leaving the
     * row as far as it got.
     */
    protected void updateMail(RemoteViews views, Context context, int block, int message, int message_from, ArrayList<DBBase> mails, int i)
    {
        try
        {
            String subjectText = "";
            String fromText = "";
            DBBase bs;
            MailMessage mms;
            if (mails != null && mails.size() > i)
            {
                bs = mails.get(i);

                if (bs != null && bs.getClass().equals(MailMessage.class))
                {
                    views.setViewVisibility(block, View.VISIBLE);
                    mms = (MailMessage) bs;
                    subjectText = mms.Subject;
                    fromText = mms.StrFrom;

                    Intent intent = new Intent();
                    intent.setAction("windroid.VIEW_MESSAGE");
                    intent.putExtra("windroid.extra.ITEM_ID", (long) mms._id);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The message _id is the request code because PendingIntents that differ only
                    // in extras count as the same one, so a shared code would make every row open
                    // the same message.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, mms._id, intent, 0);
                    views.setOnClickPendingIntent(block, pendingIntent);
                }
                else
                {
                    views.setViewVisibility(block, View.GONE);
                }

            }
            else
            {
                views.setViewVisibility(block, View.GONE);
            }

            views.setTextViewText(message, subjectText);
            views.setTextViewText(message_from, fromText);
        }
        catch (Throwable tscats)
        {

        }
    }

    /**
     * Asks the four mail-related providers to refresh by sending each an explicit
     * ACTION_APPWIDGET_UPDATE broadcast carrying its current widget ids, which
     * AppWidgetProvider.onReceive turns into an onUpdate call. A null context falls back to the
     * application instance.
     */
    public static void forceUpdate(Context ctx)
    {
        if (ctx == null)
        {
            ctx = MainApp.Instance;
        }
        int[] ids;
        Intent intent;
        // Regular Mail Widget
        ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, MailWidgetProvider.class));
        intent = new Intent(ctx, MailWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);

        // 4x3 Mail Widget
        ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, MailWidgetProvider43.class));
        intent = new Intent(ctx, MailWidgetProvider43.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);

        // Count Widget
        ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, CountWidgetProvider.class));
        intent = new Intent(ctx, CountWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);

        // HC Mail Widget
        ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, HCEmailWidgetProvider.class));
        intent = new Intent(ctx, HCEmailWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);
    }

    /**
     * Same broadcast as forceUpdate, limited to the HC mail widget provider.
     */
    public static void updateHCMailWidgetForFilters(Context ctx)
    {
        if (ctx == null)
        {
            ctx = MainApp.Instance;
        }
        int[] ids;
        Intent intent;
        // HC Mail Widget
        ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, HCEmailWidgetProvider.class));
        intent = new Intent(ctx, HCEmailWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);
    }

    /**
     * Locked when the PIN manager cannot decrypt data, when policy disables the email widget, or
     * when policy hides widget data on lock and the PIN has expired. A null config makes that last
     * term false.
     */
    protected boolean isWidgetDisabled(SecurityConfig sc)
    {
        return !PINManager.isAbleToDecryptData() || PolicyManager.polDisableEmailWidget() || (PolicyManager.getHideWidgetDataWhenLocked() && sc != null && sc.isPINExpired());
    }
}
