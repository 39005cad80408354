// Stand-in for the HTC pen SDK's painting view: a plain finger-drawing view whose strokes load from and save to the DAO.
package com.htc.painting.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Each stroke is a flat x,y float array: a down touch starts one, later touches append a point,
 * and any non-move action ends it. Saving writes the stroke count, then each length and its
 * floats; loading reads that back from groups[0] only, ignoring viewPorts.
 */
public class HtcPaintingView extends View {
	private final ArrayList<float[]> mStrokes = new ArrayList<float[]>();
	private float[] mCurrent;
	private AbsSerializeDAO mDao;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HtcPaintingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void init(AbsSerializeDAO dao) {
		mDao = dao;
	}

	/** Loads the strokes of the first group from the DAO; the view ports are identity here. */
	public void requestStrokeGroups(int[] groups, ViewPort[] viewPorts) {
		mStrokes.clear();
		byte[] b = mDao == null ? null : mDao.load(groups[0]);
		if (b == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			for (int n = in.readInt(); n > 0; n--) {
				float[] s = new float[in.readInt()];
				for (int i = 0; i < s.length; i++)
					s[i] = in.readFloat();
				mStrokes.add(s);
			}
		} catch (IOException e) {
			// keep what was read
		}
		invalidate();
	}

	public void requestSaveStrokeGroup(int group) {
		if (mDao == null)
			return;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(mStrokes.size());
			for (float[] s : mStrokes) {
				out.writeInt(s.length);
				for (float f : s)
					out.writeFloat(f);
			}
		} catch (IOException e) {
		}
		mDao.save(group, bos.toByteArray());
	}

	public void setDrawingPartialInvalidate(boolean partial) {
	}

	public void destroy() {
		mStrokes.clear();
		mDao = null;
	}

	public void drawOnCanvas(Canvas canvas) {
		for (float[] s : mStrokes) {
			Path p = new Path();
			p.moveTo(s[0], s[1]);
			for (int i = 2; i + 1 < s.length; i += 2)
				p.lineTo(s[i], s[i + 1]);
			if (s.length == 2)
				p.lineTo(s[0] + 0.1f, s[1]);
			canvas.drawPath(p, mPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawOnCanvas(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		float[] pt = { ev.getX(), ev.getY() };
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mCurrent = pt;
			mStrokes.add(mCurrent);
		} else if (mCurrent != null) {
			float[] s = new float[mCurrent.length + 2];
			System.arraycopy(mCurrent, 0, s, 0, mCurrent.length);
			s[mCurrent.length] = pt[0];
			s[mCurrent.length + 1] = pt[1];
			mStrokes.set(mStrokes.size() - 1, s);
			mCurrent = ev.getActionMasked() == MotionEvent.ACTION_MOVE ? s : null;
		}
		invalidate();
		return true;
	}
}
