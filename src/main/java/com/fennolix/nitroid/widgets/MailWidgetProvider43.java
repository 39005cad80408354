/*
 * Four-by-three variant of the mail widget: the same update flow with a larger layout, and all six
 * mail rows filled.
 */
package com.fennolix.nitroid.widgets;

import android.content.Context;
import android.widget.RemoteViews;

import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;

import java.util.ArrayList;

public class MailWidgetProvider43 extends MailWidgetProvider
{

    @Override
    protected RemoteViews getRemoteViews()
    {
        RemoteViews views = new RemoteViews(MainApp.Instance.getPackageName(), R.layout.widget_emails_4_3);
        return views;
    }

    /**
     * Calls updateMail directly and skips the base class's four-row cap, so indexes 0 to 5 are all
     * rendered.
     */
    @Override
    protected void updateMailSafe(RemoteViews views, Context context, int block, int message, int message_from, ArrayList<DBBase> mails, int i)
    {
        super.updateMail(views, context, block, message, message_from, mails, i);
    }

}
