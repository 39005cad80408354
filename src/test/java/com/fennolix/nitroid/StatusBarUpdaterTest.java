/*
 * Checks that status text, progress and the show callback, set through StatusBarUpdater's static
 * calls on a worker thread, reach the bound views once the main looper runs. It also checks that
 * after onCompleted and Deactivate, further static calls leave those views unchanged. The updater
 * is bound to two labels, a horizontal progress bar and two callbacks whose counters record how
 * often each one fires.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatusBarUpdaterTest
{
	@Test
	public void syncStatusReachesLiveStripsOnly() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		TextView l1 = new TextView(app), l2 = new TextView(app);
		ProgressBar pb = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
		final AtomicInteger shown = new AtomicInteger(), completed = new AtomicInteger();
		// The first Runnable counts completions and the second counts shows; the assertions below
		// depend on this order.
		StatusBarUpdater sbu = new StatusBarUpdater(l1, l2, pb,
				new Runnable() { public void run() { completed.incrementAndGet(); } },
				new Runnable() { public void run() { shown.incrementAndGet(); } });

		Thread worker = new Thread()
		{
			public void run()
			{
				StatusBarUpdater.setStatus("Synchronizing", "Inbox");
				StatusBarUpdater.setStatus("Synchronizing", null);
				StatusBarUpdater.setProgressMax(4);
				StatusBarUpdater.bumpProgress();
			}
		};
		// Joining before idling ensures every static call has been posted before the main looper
		// drains them.
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Synchronizing", l1.getText().toString());
		// A null second line ends up as empty text.
		assertEquals("", l2.getText().toString());
		// Two setStatus calls lead to exactly one show callback.
		assertEquals(1, shown.get());
		assertEquals(View.VISIBLE, pb.getVisibility());
		assertEquals(1, pb.getProgress());

		sbu.onCompleted();
		sbu.Deactivate();
		// These calls come after Deactivate, so the labels and the bar must keep their earlier
		// values.
		StatusBarUpdater.setStatus("Later", "ignored");
		StatusBarUpdater.clearProgress();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, completed.get());
		assertEquals("Synchronizing", l1.getText().toString());
		assertEquals(View.VISIBLE, pb.getVisibility());
	}
}
