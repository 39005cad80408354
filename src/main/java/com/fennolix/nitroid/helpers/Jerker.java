/*
 * Turns accelerometer readings into jerk events for a JerkHandler. register replaces any earlier
 * registration and listens at UI rate. The first reading becomes the resting baseline. Each later
 * reading is compared with the baseline, and the baseline then moves 20% toward the reading. A
 * vertical jump of at least the threshold, no smaller than the horizontal one, calls onJerkUp.
 * Otherwise a large enough horizontal jump calls onJerkRoll. After any jerk, further jerks are
 * ignored for 600 ms.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tilt to scroll: watches the accelerometer and tells the handler about sudden jerks. The values
 * passed on are the jump from the resting reading in tenths of m/s^2 (positive = down/right).
 */
public class Jerker implements SensorEventListener {
	// a jerk is a jump of at least 2 m/s^2 away from the smoothed reading
	static final float JERK_THRESHOLD = 2f;
	/**
	 * Minimum time between two reported jerks, in milliseconds.
	 */
	static final long QUIET_MS = 600;

	public static interface JerkHandler {
		void onJerkRoll(int direction);

		void onJerkUp(int valY);

		Context getContext();
	}

	private JerkHandler mHandler;
	private SensorManager mSensorManager;
	/**
	 * The smoothed resting x and y readings; null until the first reading after register.
	 */
	private float[] mBase;
	private long mLastJerk;

	public void register(JerkHandler handler) {
		// Unregistering first means a second register call never leaves the listener registered
		// twice.
		unRegister();
		mHandler = handler;
		mSensorManager = (SensorManager) handler.getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (acc != null)
			mSensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
		else
			CallLogger.Log("Jerker: no accelerometer");
	}

	public void unRegister() {
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
		mSensorManager = null;
		mHandler = null;
		// Clearing the baseline makes the next registration start from a fresh resting reading.
		mBase = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The handler is copied once, so an unRegister on another thread cannot make it null
		// halfway through this event.
		JerkHandler handler = mHandler;
		if (handler == null || event.values.length < 2)
			return;
		float x = event.values[0], y = event.values[1];
		if (mBase == null) {
			mBase = new float[] { x, y };
			return;
		}
		// The jump is measured against the baseline before the baseline moves. For example, a base
		// y of 0 and a reading of 3 give dy = 3, and the base becomes 0.6.
		float dx = x - mBase[0], dy = y - mBase[1];
		mBase[0] += (x - mBase[0]) * 0.2f;
		mBase[1] += (y - mBase[1]) * 0.2f;
		long now = System.currentTimeMillis();
		// The baseline has already moved, so readings during the quiet period still shape the rest
		// level.
		if (now - mLastJerk < QUIET_MS)
			return;
		// A vertical jump wins a tie with a horizontal one. Example: dy = 3 and dx = 1 report
		// onJerkUp(30).
		if (Math.abs(dy) >= JERK_THRESHOLD && Math.abs(dy) >= Math.abs(dx)) {
			mLastJerk = now;
			handler.onJerkUp(Math.round(dy * 10));
		} else if (Math.abs(dx) >= JERK_THRESHOLD) {
			mLastJerk = now;
			// The x sign is flipped, so x falling by 2.5 reports +25.
			handler.onJerkRoll(Math.round(-dx * 10));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
