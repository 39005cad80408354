/*
 * Shows one email conversation as a list of message summaries read from the email content
 * provider, with a box for typing a quick reply. The conversation is chosen by intent extras,
 * which startConversationView fills and showAnotherMessage rewrites before reloading.
 * refreshConversationList builds a new cursor and adapter on resume and on refresh, and
 * cleanupCursor releases them on pause and stop; refreshes are skipped while reply text is
 * present. Tapping a row opens the draft editor or the email view, and a long press offers speak
 * and delete, with speak going through dialog 10 and the chosen row ID held in tempiitem.
 */
package com.fennolix.nitroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fennolix.daemon.AttachmentCleanupThread;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.nitroid.widgets.MultiWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;

public class ConversationView extends BaseActivity {

	/**
	 * Row ID of the message to be spoken, passed from speakMail to onPrepareDialog; -1 means none
	 * and is restored when the speak dialog is cancelled.
	 */
	long tempiitem = -1;

	/**
	 * Columns fetched by both queries in refreshConversationList; of these, the adapter maps only
	 * Summary directly to a row view.
	 */
	static String conversationProjection[] = { "_id", "Subject", "Summary", "StrFrom",
			"ReceivedOn", "IsSentItem", "MessageID", "IsSeen", "AttachmentCount",
			"FlagStatus", "Importance", "EmailColor", "IsReplied", "IsForwarded",
			"MessageType", "StrTo", "TruncatedBodySize", "IsReplied", "IsForwarded",
			"MessageFlags" };

	/**
	 * Adapter used to display the conversation list.
	 */
	ConversationResponseAdapter mAdapter = null;

	/**
	 * Destroy the cursor and adapter.
	 */
	private void cleanupCursor() {
		// changeCursor(null) closes the old cursor, so activity management is stopped first;
		// clearing mAdapter makes a second call (onPause then onStop) a no-op.
		if (mAdapter != null) {
			Cursor curs = mAdapter.getCursor();
			if (curs != null) {
				stopManagingCursor(curs);
			}
			mAdapter.changeCursor(null);
			mAdapter = null;
		}
	}

	// Set up the send button and enable it only when a response has been typed

	private void setSendListener() {
		Button sendButton = (Button) findViewById(R.id.btnSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// sendMessage returns true only for non-empty text; when hosted inside mBigParent
				// the activity stays open, so the box is cleared and the keyboard hidden instead,
				// which also lets doRefreshView reload again.
				if (sendMessage()) {
					if (mBigParent == null) {
						finish();
					} else {
						EditText edtReponse = (EditText) findViewById(R.id.edtResponse);
						edtReponse.setText("");

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edtReponse.getApplicationWindowToken(), 0);
					}

				}
			}
		});

		EditText edtResponse = (EditText) findViewById(R.id.edtResponse);
		edtResponse.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Keeps Send enabled only while the box holds text; deleting the last character
			// disables it again.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditText edtResponse = (EditText) findViewById(R.id.edtResponse);
				String sTemp = edtResponse.getText().toString();
				Button sendButton = (Button) findViewById(R.id.btnSend);
				sendButton.setEnabled(sTemp.length() > 0);
			}
		});

		// Send starts disabled until onTextChanged sees at least one character.
		sendButton.setEnabled(false);
	}

	private void speakMail(long itemID) {
		// Must be stored before showDialog, because onPrepareDialog reads it to pick the message
		// for the speak dialog.
		tempiitem = itemID;
		showDialog(10);
	}

	/**
	 * Opens the conversation through an implicit intent with this action and then, for an unread
	 * message, marks it read locally, queues a server update unless the account suppresses server
	 * reads, and drops it from the new-message cache.
	 */
	public static void startConversationView(Context ctx, MailMessage mmsg, AccountParameters aParams) {
		// start the view activity for the message

		Intent sintent = new Intent();
		sintent.putExtra("windroid.extra.CONVERSATION_ID", mmsg.ConversationID);
		sintent.putExtra("windroid.extra.IRM_FLAGS", mmsg.IRMFlags);
		sintent.putExtra("windroid.extra.OBJECT_ID", mmsg.MessageID);
		sintent.putExtra("windroid.extra.SUBJECT", mmsg.Subject);
		sintent.setAction("windroid.VIEW_MESSAGE_CONVERSATION");
		CallLogger.Log("Calling start activity");
		ctx.startActivity(sintent);
		CallLogger.Log("DONE Calling start activity");

		// If the item was unread - mark it as read here

		if (!mmsg.IsSeen) {
			// The local IsSeen update below runs for every unread message, even when the server
			// update is suppressed.
			SQLiteDatabase db = BaseServiceProvider.getAppDatabase();

			if (!aParams.isServerReadSuppressed()) {
				MailMessage.queueOperation(db, mmsg._id, 6, false, false, null);
			}

			// Mark the item as read

			mmsg.doQuery(db, String.format("Update %s set %s=1 where %s=%d",
					mmsg.getTableName(),
					"IsSeen", "_id",
					mmsg._id), null);

			// Remove the message from the new message cache

			StartupReceiver.removeNewMessage(ctx, mmsg.MessageID);
		}

	}

	protected void confirmDeleteItem(final long itemID) {
		// Accounts set to skip confirmation delete at once; otherwise the wording says whether the
		// message leaves only the device or the server too.
		if (mAccountParams.noDeleteConfirmation()) {
			deleteItem(itemID);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_);
			builder.setMessage(mAccountParams.isServerDeleteSuppressed()?getString(R.string.are_you_sure_you_want_to_delete_the_selected_message_from_device_):
				getString(R.string.are_you_sure_you_want_to_delete_the_selected_message_));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					deleteItem(itemID);
				}

			});

			builder.setNegativeButton(R.string.no, null);
			builder.show();

		}
	}

	/**
	 * Marks the row for deletion with status 30 normally or 40 when server deletion is suppressed,
	 * removes its attachments and clears its new-mail notification; the finally block refreshes
	 * the list, shows the toast, updates widgets and may sync even if a step above threw.
	 */
	protected void deleteItem(long messageItemID) {
		SQLiteDatabase tempDB = BaseServiceProvider.getDatabase(this, false);

		try {
			MailMessage mMsg = new MailMessage();
			mMsg = MailMessage.getMessageForID(tempDB, messageItemID);

			if (!mAccountParams.isServerDeleteSuppressed()) {
				MailMessage.markForDeletion(tempDB, "_id=" + messageItemID, 30);
			} else {
				MailMessage.markForDeletion(tempDB, "_id=" + messageItemID, 40);
			}

			AttachmentCleanupThread.deleteAttachmentForMail(messageItemID);
			StartupReceiver.clearSingleNewMessage(this, mAccountParams.isNotifyOnNewEmail(), mMsg.MessageID);
			
			// The reply box is cleared before the refresh in finally, because doRefreshView does
			// nothing while it holds text; if an earlier step throws, this is skipped and so is
			// the reload.
			EditText tempET = (EditText)findViewById(R.id.edtResponse);
			tempET.setText("");			
		} catch (Exception e) {
			Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
		} finally {
			doRefreshView();

			Toast.makeText(this, R.string.message_marked_for_deletion, Toast.LENGTH_SHORT).show();

			// Update the widgets right away

			MailWidgetProvider.forceUpdate(MainApp.Instance);
			MultiWidgetProvider.forceUpdate(MainApp.Instance);

			// Start a sync unless server deletion is suppressed

			if (!mAccountParams.isServerDeleteSuppressed()) {
				// With waitComplete true, the sync starts only for a provider that reports instant
				// refresh.
				invokeRefreshThread(true);
			}
		}

	}
	

	@Override
	protected void doOnCreate() {
		setTheme(mThemeId);
		ActionBar ab = getActionBar();
		if (ab != null) {
			if (StoopidHelpers.isICSOrAbove()) {
				ab.setHomeButtonEnabled(true);
			}
			ab.setBackgroundDrawable(new ColorDrawable(UIHelpers.getThemedColor(this, R.attr.EmailToolbarBG, 0xff0000ff)));
		}
	}

	@Override
	public void doRefreshView() {
		// reload only if the user is not typing a response

		EditText edtResponse = (EditText) findViewById(R.id.edtResponse);
		String sTemp = edtResponse.getText().toString();
		// Reloads only when the reply box is empty, so typed text and the list stay as they are
		// during composing.
		if (StoopidHelpers.isNullOrEmpty(sTemp)) {
			refreshConversationList();
		}
	}

	@Override
	public RefreshableView.VIEW_TYPE getViewType() {
		return RefreshableView.VIEW_TYPE.EmailList;
	}

	/***
	 * Start a refresh of the mail account. When waitComplete is set, the refresh is only started if the provider supports instant refresh.
	 * 
	 * @param waitComplete
	 */
	protected void invokeRefreshThread(boolean waitComplete) {
		BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		// With waitComplete false the refresh always starts; with true it depends on the provider
		// found for the account name "Exchange Mail".
		if (waitComplete == false || provider.instantRefresh()) {

			StartupReceiver.startRefreshing(this, null, true, false, false);

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo minfo = null;
			long itemID = -1;

			// Get the item ID from the list menu info, if present

			if (item.getMenuInfo().getClass().equals(AdapterView.AdapterContextMenuInfo.class)) {
				minfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				itemID = minfo.id;
			}

			if (itemID != -1) {
				if (item.getItemId() == R.string.cmenu_email_speak) {
					speakMail(itemID);
				} else if (item.getItemId() == R.string.cmenu_email_delete) {
					confirmDeleteItem(itemID);
				}
			}

		} catch (Exception e) {

		}

		return true;
	}

	protected void onContextMenuRequested(Menu menu, int position, long id) {
		// Adds nothing in the lite build or for a negative row ID; the string resource IDs double
		// as menu item IDs, which onContextItemSelected matches.
		if (!LicenseHelpers.IsLite() && id >= 0) {
			SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
			MailMessage.getMessageForIDCompact(db, id);

			menu.add(0, R.string.cmenu_email_speak, 0, R.string.cmenu_email_speak);
			menu.add(0, R.string.cmenu_email_delete, 3, R.string.cmenu_email_delete);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StoopidHelpers.setContentViewWithCatch(this, R.layout.conversationview);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			// A menu info of another type fails the cast and is swallowed, so no items are added.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			onContextMenuRequested(menu, info.position, info.id);
		} catch (Exception e) {
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case 10:
			// When hosted inside mBigParent the dialog uses it as its context; it is created once
			// and reused through onPrepareDialog.
			dialog = new DlgSpeakMessage(mBigParent != null ? mBigParent : this, false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();

		// close the cursor to resources

		cleanupCursor();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {

		case 10:
			DlgSpeakMessage dlg = (DlgSpeakMessage) dialog;
			// The dialog instance is reused, so the cancel flag and message ID are reset on every
			// showing.
			dlg.Cancelled = false;
			dlg.mCurrentMessageID = tempiitem;
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					((DlgSpeakMessage) dialog).Cancelled = true;
					tempiitem = -1;
				}
			});
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					if (((DlgSpeakMessage) dialog).Cancelled) {
					}
				}
			});
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the cursor and adapter that onPause and onStop released.
		refreshConversationList();
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// close the cursor

		cleanupCursor();
	}

	public void refreshConversationList() {
		// Setup the adapter

		ListView chatterList = (ListView) findViewById(R.id.lstChatter);
		Intent idata = getIntent();
		// Without an intent, or below without either ID, the list is emptied and its context menu
		// dropped.
		if (idata == null) {
			chatterList.setAdapter(null);
			unregisterForContextMenu(chatterList);
		} else {
			String sSubject = idata.getStringExtra("windroid.extra.SUBJECT");
			String conversationID = idata.getStringExtra("windroid.extra.CONVERSATION_ID");
			int iIRMFlags = idata.getIntExtra("windroid.extra.IRM_FLAGS", 0);
			String sMessageID = idata.getStringExtra("windroid.extra.OBJECT_ID");
			if (!StoopidHelpers.isNullOrEmpty(sSubject)) {
				setTitle(sSubject);
			}

			if (StoopidHelpers.isNullOrEmpty(conversationID) && StoopidHelpers.isNullOrEmpty(sMessageID)) {
				chatterList.setAdapter(null);
				unregisterForContextMenu(chatterList);
			} else {
				Cursor mCur = null;
				String encConversationID = null;

				// The conversation ID takes priority; the message ID is used only when it is
				// empty.
				if (!StoopidHelpers.isNullOrEmpty(conversationID)) {

					// Encrypt the conversation ID - if needed

					if (PolicyManager.polDeviceEncryptionRequired() || MailMessage.isIRMProtected(iIRMFlags)) {
						encConversationID = SecurityConfig.encrypt(conversationID);
					} else {
						encConversationID = conversationID;
					}

					// Only Direction 1 rows that are not search results are shown; oldest first
					// with stackFromBottom places the newest message at the bottom, next to the
					// reply box.
					mCur = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI,
							conversationProjection, "Direction=? and ConversationID=? AND (IsSearchResult is null OR IsSearchResult=0)",
							new String[] { "1", encConversationID }, "ReceivedOn ASC");
				} else {
					mCur = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI,
							conversationProjection, "Direction=? and MessageID=? AND (IsSearchResult is null OR IsSearchResult=0)",
							new String[] { "1", sMessageID }, "ReceivedOn ASC");
				}

				// A new adapter is made on each refresh; only the Summary column is bound directly
				// to txtConvSummary.
				mAdapter = new ConversationResponseAdapter(this, R.layout.conversationrow, mCur, new String[] {
						"Summary" }, new int[] { R.id.txtConvSummary });
				chatterList.setAdapter(mAdapter);
				chatterList.setStackFromBottom(true);
				chatterList.setItemsCanFocus(false);

				final Activity thisact = this;
				chatterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// itemID is the row _id; drafts reopen in the compose screen, other messages
					// open in the email view.
					public void onItemClick(AdapterView<?> arg0, View arg1, int itemindex, long itemID) {
						SQLiteDatabase appdb = BaseServiceProvider.getAppDatabase();
						MailMessage msg = MailMessage.getMessageForIDCompact(appdb, itemID);

						if (msg != null && msg.isDraftMessage()) {

							// it's a draft message just send the user back to re-edit the message

							Intent sintent = new Intent();
							sintent.setAction("windroid.SEND_MAIL");
							sintent.putExtra("windroid.extra.DRAFT_ITEMID", (long) msg._id);
							startActivity(sintent);
						} else {

							// not a message draft so we just show the email view

							ViewEmail.startEmailView(thisact, itemID);
						}
					}

				});

				registerForContextMenu(chatterList);

				// Enable the send button for this conversation

				setSendListener();

			}

		}

	}

	/**
	 * Send the typed response as a reply to the last message in the conversation.
	 * 
	 * @return true if a non-empty response was handed over for sending.
	 */
	protected boolean sendMessage() {
		try {
			EditText letter = (EditText) findViewById(R.id.edtResponse);

			String sMessage = letter.getText().toString();
			if (!StoopidHelpers.isNullOrEmpty(sMessage)) {
				// The reply goes to the last row, which is the newest given the ascending sort;
				// any exception, such as a missing adapter, yields false.
				int count = mAdapter.getCount();
				long itemID = mAdapter.getItemId(count - 1);
				if (MailMessage.sendMessageWithBody(mAccountParams, sMessage, itemID, true, false, true)) {
					UIHelpers.showToast(this, getString(R.string.sending_message));
				}
				// Returns true whenever text was present, even if sendMessageWithBody reports
				// failure; only the toast depends on that result.
				return true;
			}
		} catch (Exception e) {

		}

		return false;
	}

	public void showAnotherMessage(MailMessage mMsg) {
		// show the conversation for the passed in message

		try {

			// Rewrites this activity's own intent so later refreshes, such as in onResume, keep
			// showing the new conversation.
			Intent idata = getIntent();
			idata.putExtra("windroid.extra.CONVERSATION_ID", mMsg.ConversationID);
			idata.putExtra("windroid.extra.IRM_FLAGS", mMsg.IRMFlags);
			idata.putExtra("windroid.extra.OBJECT_ID", mMsg.MessageID);
			idata.putExtra("windroid.extra.SUBJECT", mMsg.Subject);
			refreshConversationList();
		} catch (Exception e) {

		}

	}
}
