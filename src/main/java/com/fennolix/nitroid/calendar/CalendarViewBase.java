/*
 * Base class for the older calendar activities that turns horizontal drags into paging calls. The
 * drawn views pass their touches to mGestureDetector. onScroll decides once per gesture whether
 * the drag is horizontal and then reports the distance to scrollToX. dispatchTouchEvent notices
 * the finger lifting and reports the final distance to endScroll. Subclasses override the empty
 * hooks.
 */
package com.fennolix.nitroid.calendar;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.StatusBarUpdater;

/**
 * Base of the older calendar activities: the custom-drawn views feed their touches to
 * mGestureDetector. A mostly horizontal drag moves the view along (scrollToX with the distance
 * dragged) and its release calls endScroll with the final distance; subclasses page from there.
 */
public class CalendarViewBase extends BaseActivity implements GestureDetector.OnGestureListener {
	protected FlippableView mFlipView = null;
	protected FlippableView mAllDayFlipView = null;
	protected GestureDetector mGestureDetector = null;
	protected StatusBarUpdater mSBUpdater = null;
	/**
	 * Once set, the gesture stays horizontal until it ends. mDragX holds the last distance
	 * reported.
	 */
	private boolean mbDragging = false;
	private int mDragX = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(this, this);
	}

	protected void scrollToX(int dx) {
	}

	protected void endScroll(int dx) {
	}

	protected void refreshEvents(boolean bForce) {
	}

	protected void nextDay() {
	}

	protected void prevDay() {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Super runs first, so the views and the gesture detector see the event before the release
		// check below.
		boolean handled = super.dispatchTouchEvent(ev);
		int action = ev.getAction();
		// Handled here because the gesture detector gives no callback when the finger lifts. A
		// cancel also ends the drag, so the view is not left shifted.
		if (mbDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mbDragging = false;
			endScroll(mDragX);
			mDragX = 0;
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/** Raw coordinates: the dragged view itself moves. */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// e1 can be null when the detector did not see the down event.
		if (e1 == null)
			return false;
		float dx = e2.getRawX() - e1.getRawX();
		// For example, dx 30 against dy 10 starts a drag. Vertical movement after that does not
		// stop it.
		if (!mbDragging && Math.abs(dx) > Math.abs(e2.getRawY() - e1.getRawY())) {
			mbDragging = true;
			if (mFlipView != null && mFlipView.getParent() != null)
				mFlipView.getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mbDragging) {
			// Raw screen coordinates measure the finger's travel, not a position inside a view
			// that is itself being moved.
			mDragX = (int) dx;
			scrollToX(mDragX);
		}
		return mbDragging;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
