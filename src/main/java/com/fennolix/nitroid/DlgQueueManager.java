/*
 * Shows the outgoing queued messages, or the saved drafts, as chosen once by the constructor's
 * flag. onStart reloads the list from the app database each time the dialog opens, and a tap
 * stores that message in ItemToLaunch and dismisses. The title is the queue title in both modes.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.QueuedMessagesList;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Lists the outgoing queue, or the saved drafts when bDrafts is set. A tapped message is left in
 * ItemToLaunch for the caller to open.
 */
public class DlgQueueManager extends Dialog
{
	public boolean Cancelled = false;
	public MailMessage ItemToLaunch = null;

	private boolean mbDrafts;
	private ListView mList;

	public DlgQueueManager(Context context, boolean bDrafts)
	{
		super(context);
		mbDrafts = bDrafts;
		setTitle(R.string.queued_messages);
		mList = new ListView(context);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ItemToLaunch = (MailMessage) parent.getItemAtPosition(position);
				dismiss();
			}
		});
		setContentView(mList);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Cleared on every show so a cancel after an earlier pick does not return the old message.
		ItemToLaunch = null;
		ArrayList<MailMessage> msgs = mbDrafts ? MailMessage.getMessageDrafts(BaseServiceProvider.getAppDatabase())
				: MailMessage.getMessageQueue(BaseServiceProvider.getAppDatabase());
		mList.setAdapter(new QueuedMessagesList(getContext(), R.layout.queuerow, R.id.subject,
				msgs == null ? new ArrayList<MailMessage>() : msgs));
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
