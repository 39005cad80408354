/*
 * Two end-to-end checks. The first has compose launch the pen doodle activity, whose saved JPEG
 * path comes back as an attachment. The second has the message view's print menu go through
 * PrintDialogActivity into the platform PrintManager. The doodle test runs with native graphics,
 * so a real bitmap is encoded and decoded, and it sets an HTC manufacturer and model on
 * ShadowBuild before compose is built. The print test replaces PrintManager with
 * RecordingPrintManager, which keeps only the job name for the final assertion.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.TaskJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.PrintDialogActivity;
import com.fennolix.nitroid.htcpen.HTCDoodleActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

/** The pen doodle that compose attaches, and a mail printed through the platform print service. */
@RunWith(RobolectricTestRunner.class)
public class DoodlePrintTest
{
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void doodleFromComposeIsAttached() throws Exception
	{
		MailTests.account();
		ShadowBuild.setManufacturer("HTC");
		ShadowBuild.setModel("HTC Flyer");
		ComposeMessage c = Robolectric.buildActivity(ComposeMessage.class, new Intent("windroid.SEND_MAIL")).setup().get();
		click(c, R.id.btnDoodle);
		// The request code is peeked before next() takes the started activity, so the result can
		// later be handed back to compose under the same code.
		int req = shadowOf(c).peekNextStartedActivityForResult().requestCode;
		HTCDoodleActivity d = next(c);
		View pad = d.findViewById(R.id.paintingView);
		// One down, move, up stroke from (5,5) to (40,30) puts ink on the pad before Done saves
		// it.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 40, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 40, 30, 0));
		click(d, R.id.btnDone);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		Intent r = shadowOf(d).getResultIntent();
		File f = new File(r.getStringExtra("windroid.extra.SELECTED_PATH"));
		// The name must be DOODLE_, then digits, then .jpg; for example DOODLE_1712.jpg passes and
		// DOODLE_.jpg does not.
		assertTrue(f.getName().matches("DOODLE_\\d+\\.jpg"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode reads the mime type and size from the JPEG header without building
		// pixels; the width must equal the pad's, so the image is saved at view size.
		o.inJustDecodeBounds = true;
		byte[] jpg = java.nio.file.Files.readAllBytes(f.toPath());
		BitmapFactory.decodeByteArray(jpg, 0, jpg.length, o);
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(pad.getWidth(), o.outWidth);
		c.onActivityResult(req, Activity.RESULT_OK, r);
		// mCurrentAttachmentList is compared as a string, so with one attachment it holds just
		// that path.
		assertEquals(f.getPath(), c.mCurrentAttachmentList);
	}

	/**
	 * Robolectric shadow for PrintManager: print() stores the job name in a static field and
	 * returns null instead of a PrintJob.
	 */
	@Implements(PrintManager.class)
	public static class RecordingPrintManager
	{
		static String job;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs)
		{
			job = name;
			return null;
		}
	}

	@Test
	@Config(shadows = RecordingPrintManager.class)
	public void mailMenuPrintsThroughPrintService() throws Exception
	{
		MailTests.account();
		Intent i = new Intent("windroid.VIEW_MESSAGE").putExtra("windroid.extra.ITEM_ID", MailTests.id("Quarterly report"));
		ViewMessage m = Robolectric.buildActivity(ViewMessage.class, i).setup().get();
		shadowOf(m).clickMenuItem(R.id.mnuMsgPrint);
		PrintDialogActivity p = next(m);
		// The first child of the print activity's content view is the WebView that carries the
		// mail's HTML.
		WebView web = (WebView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("the quarterly figures are attached"));
		// Firing onPageFinished by hand lets PrintDialogActivity go on to PrintManager.print,
		// where the recorded job name must be the mail's subject.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		assertEquals("Quarterly report", RecordingPrintManager.job);
	}
}
