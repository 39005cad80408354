/*
 * Fans sync status out to every status strip on screen. Each instance adds itself to a shared list
 * when it is built and stays there until Deactivate. The static setStatus and progress calls copy
 * that list and post one Runnable per strip to the main looper, so they may be called from any
 * thread while the view changes happen on the UI thread. The first status after a completion shows
 * the strip through onShow, and onCompleted clears that flag so the next status shows it again.
 * One progress state is shared by all strips.
 */
package com.fennolix.nitroid;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A screen's in-app status strip (two lines and an optional progress bar). Each live strip is
 * registered; the static calls of the sync engine reach every live strip on the UI thread.
 * onShow runs when status starts arriving, onCompleted when onCompleted() is called.
 */
public class StatusBarUpdater
{
	/**
	 * Guarded by its own monitor. Readers work on a copy from active(), so no lock is held while
	 * Runnables are posted.
	 */
	private static final ArrayList<StatusBarUpdater> mActive = new ArrayList<StatusBarUpdater>();
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * A maximum of 0 means no progress bar is shown (see showProgress).
	 */
	private static int mMax = 0;
	private static int mProgress = 0;

	private final TextView mLine1;
	private final TextView mLine2;
	private final ProgressBar mProgressBar;
	private final Runnable mOnCompleted;
	private final Runnable mOnShow;
	/**
	 * Read and written only inside Runnables posted to the main looper, so it needs no lock.
	 */
	private boolean mShowing = false;

	public StatusBarUpdater(TextView line1, TextView line2, Runnable onCompleted, Runnable onShow)
	{
		this(line1, line2, null, onCompleted, onShow);
	}

	public StatusBarUpdater(TextView line1, TextView line2, ProgressBar pb, Runnable onCompleted, Runnable onShow)
	{
		mLine1 = line1;
		mLine2 = line2;
		mProgressBar = pb;
		mOnCompleted = onCompleted;
		mOnShow = onShow;
		// Hidden until setProgressMax gives a positive maximum.
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
		synchronized (mActive)
		{
			mActive.add(this);
		}
	}

	public static void setStatus(final String line1, final String line2)
	{
		for (final StatusBarUpdater sbu : active())
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					sbu.setStatusValues(line1, line2);
					// onShow runs once per show. For example, three setStatus calls after
					// onCompleted run onShow only for the first.
					if (!sbu.mShowing)
					{
						sbu.mShowing = true;
						if (sbu.mOnShow != null)
							sbu.mOnShow.run();
					}
				}
			});
		}
	}

	public static void setProgressMax(int max)
	{
		// Restarts the count: setProgressMax(10) followed by three bumpProgress calls shows 3 of
		// 10.
		mMax = max;
		mProgress = 0;
		showProgress(true);
	}

	public static void bumpProgress()
	{
		mProgress++;
		showProgress(true);
	}

	public static void clearProgress()
	{
		mMax = 0;
		mProgress = 0;
		// Hides every bar, whatever the maximum was.
		showProgress(false);
	}

	/** Sets this strip's lines only; a null line is shown empty. */
	public void setStatusValues(String line1, String line2)
	{
		if (mLine1 != null)
			mLine1.setText(line1 == null ? "" : line1);
		if (mLine2 != null)
			mLine2.setText(line2 == null ? "" : line2);
	}

	public void onCompleted()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Posted to the same handler as the status updates, so it runs after any setStatus
				// already queued. A later setStatus then shows the strip again and reruns onShow.
				mShowing = false;
				if (mOnCompleted != null)
					mOnCompleted.run();
			}
		});
	}

	public void Deactivate()
	{
		synchronized (mActive)
		{
			// After removal the strip gets no further static updates, but Runnables already posted
			// for it still run.
			mActive.remove(this);
		}
	}

	private static ArrayList<StatusBarUpdater> active()
	{
		synchronized (mActive)
		{
			// A snapshot, so a strip built or deactivated during a broadcast does not disturb the
			// loop over the list.
			return new ArrayList<StatusBarUpdater>(mActive);
		}
	}

	private static void showProgress(final boolean show)
	{
		// Captured now, so each posted Runnable applies the state as of this call and not values
		// changed by later calls.
		final int max = mMax;
		final int progress = mProgress;
		for (final StatusBarUpdater sbu : active())
		{
			if (sbu.mProgressBar == null)
				continue;
			mHandler.post(new Runnable()
			{
				public void run()
				{
					// A maximum of 0 keeps the bar hidden even when show is true, for example when
					// bumpProgress comes before any setProgressMax.
					sbu.mProgressBar.setVisibility(show && max > 0 ? View.VISIBLE : View.GONE);
					sbu.mProgressBar.setMax(max);
					sbu.mProgressBar.setProgress(progress);
				}
			});
		}
	}
}
