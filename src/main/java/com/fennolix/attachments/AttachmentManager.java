/*
 * Tracks attachment downloads in two static tables shared by the worker thread and the UI: one
 * holds a Progress per id while its download runs, the other the last error per id. StartDownLoad
 * registers the ids and downloads them in turn. The size setters update an entry only while it
 * exists, and updateProgressBar ties a row's views to it. show then posts the current numbers to
 * the bar's own thread.
 */
package com.fennolix.attachments;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FileType;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Downloads attachments in the background into the attachment folder, keeping per-AttachmentID
 * progress (bytes so far / total) and the last error so list rows can show them.
 */
public class AttachmentManager {

	/**
	 * A total of -1 means the size is not yet known, which shows as an indeterminate bar. The
	 * views are held weakly so that a discarded row is not kept alive.
	 */
	static class Progress {
		int mTotal = -1;
		int mDone = 0;
		WeakReference<ProgressBar> mBar;
		WeakReference<TextView> mLabel;
	}

	private static final Hashtable<String, Progress> mDownloads = new Hashtable<String, Progress>();
	private static final Hashtable<String, String> mErrors = new Hashtable<String, String>();

	/** Downloads each id one after the other on a worker thread, then runs onDone on the UI thread. */
	public static void StartDownLoad(final Activity act, final Runnable onDone, ArrayList<String> attachmentIds,
			final MailMessage msg, final boolean stage) {
		final ArrayList<String> ids = new ArrayList<String>();
		for (String id : attachmentIds) {
			// Null and repeated ids are skipped; registering an id resets its progress and clears
			// its previous error.
			if (id != null && !ids.contains(id)) {
				ids.add(id);
				mDownloads.put(id, new Progress());
				mErrors.remove(id);
			}
		}
		new Thread("AttachmentDownload") {
			@Override
			public void run() {
				BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(act, "Exchange Mail");
				for (String id : ids) {
					StringBuilder err = new StringBuilder();
					try {
						// Without a service provider the path stays null, so every id gets the
						// default error.
						String path = bsp == null ? null : bsp.saveAttachment(msg, id, err);
						if (path == null)
							mErrors.put(id, err.length() > 0 ? err.toString() : "Download failed");
						else if (stage)
							SecurityConfig.stageFile(SecurityConfig.getRealAttachmentName(path, MailMessage.isIRMProtected(msg.IRMFlags)), false);
					} catch (Exception e) {
						CallLogger.Log("Exception downloading attachment " + id, e);
						// A null exception message is stored as the text "null".
						mErrors.put(id, "" + e.getMessage());
					} finally {
						// The entry is removed in every case, so isDownloading turns false once
						// this id is done, whether it succeeded or not.
						mDownloads.remove(id);
					}
				}
				// onDone runs once, after the last id, on the UI thread.
				if (onDone != null)
					act.runOnUiThread(onDone);
			}
		}.start();
	}

	public static boolean isDownloading(String attachmentId) {
		return attachmentId != null && mDownloads.containsKey(attachmentId);
	}

	public static void setTotalSize(String attachmentId, int total) {
		Progress p = attachmentId == null ? null : mDownloads.get(attachmentId);
		if (p != null) {
			p.mTotal = total;
			show(attachmentId, p);
		}
	}

	public static void setDownloadedSize(String attachmentId, int done) {
		Progress p = attachmentId == null ? null : mDownloads.get(attachmentId);
		if (p != null) {
			p.mDone = done;
			show(attachmentId, p);
		}
	}

	/** The transfer ended (the entry stays until the download call returns). */
	public static void setComplete(String attachmentId) {
		Progress p = attachmentId == null ? null : mDownloads.get(attachmentId);
		if (p != null) {
			// With a known total the bar is shown full; with an unknown total the count is left as
			// it was.
			if (p.mTotal > 0)
				p.mDone = p.mTotal;
			show(attachmentId, p);
		}
	}

	public static String getLastError(String attachmentId) {
		return attachmentId == null ? null : mErrors.get(attachmentId);
	}

	public static void clearLastError() {
		mErrors.clear();
	}

	/** Binds a row's bar and label to the download of this id; later progress updates them. */
	public static void updateProgressBar(String attachmentId, ProgressBar bar, TextView label) {
		// The tag is set even when nothing downloads, so a reused bar stops taking updates meant
		// for its earlier id.
		if (bar != null)
			bar.setTag(attachmentId);
		Progress p = attachmentId == null ? null : mDownloads.get(attachmentId);
		if (p == null)
			return;
		p.mBar = new WeakReference<ProgressBar>(bar);
		p.mLabel = new WeakReference<TextView>(label);
		show(attachmentId, p);
	}

	private static void show(final String id, Progress p) {
		final ProgressBar bar = p.mBar == null ? null : p.mBar.get();
		final TextView label = p.mLabel == null ? null : p.mLabel.get();
		// The tag is checked here and again inside the posted task, because the row may be rebound
		// to another attachment before the task runs.
		if (bar == null || !id.equals(bar.getTag()))
			return;
		final int total = p.mTotal, done = p.mDone;
		bar.post(new Runnable() {
			public void run() {
				if (!id.equals(bar.getTag()))
					return;
				bar.setVisibility(View.VISIBLE);
				bar.setIndeterminate(total <= 0);
				if (total > 0) {
					bar.setMax(total);
					bar.setProgress(done);
				}
				if (label != null)
					label.setText(FileType.formatFileSize(done) + (total > 0 ? " / " + FileType.formatFileSize(total) : ""));
			}
		});
	}
}
