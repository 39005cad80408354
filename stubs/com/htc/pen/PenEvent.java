// Stand-in for the HTC pen SDK's pen-event reader: this device has no HTC pen, so no touch is a pen event.
package com.htc.pen;

import android.view.MotionEvent;

/**
 * PenAction returns the masked action; PenButton 0.
 */
public class PenEvent {

	public static boolean isPenEvent(MotionEvent event) {
		return false;
	}

	public static int PenAction(MotionEvent event) {
		return event.getActionMasked();
	}

	public static int PenButton(MotionEvent event) {
		return 0;
	}
}
