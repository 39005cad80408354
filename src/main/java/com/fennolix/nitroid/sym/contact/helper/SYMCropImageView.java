/*
 * Image view that lays a movable, resizable circular crop frame over a photo and cuts out the
 * framed region. The frame lives in view coordinates as centre mCx, mCy and radius mR, with mR
 * below zero meaning not yet placed; setImageBitmap and rotateImage reset it, onDraw places and
 * clamps it, and onTouchEvent moves or resizes it. getCroppedBitmap maps the frame back through
 * the image matrix to bitmap pixels.
 */
package com.fennolix.nitroid.sym.contact.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a photo with a round crop frame that is moved by dragging inside it and resized by
 * dragging its edge; getCroppedBitmap() returns the framed part, transparent outside the circle.
 */
public class SYMCropImageView extends ImageView
{
	public enum RotateDegrees { ROTATE_90D }
	public enum CropMode { CIRCLE }
	public enum ShowMode { SHOW_ALWAYS }

	private Bitmap mBitmap = null;
	private CropMode mCropMode = CropMode.CIRCLE;
	private boolean mbShowHandles = false;
	private float mCx, mCy, mR = -1;
	/**
	 * Chosen on ACTION_DOWN and cleared by any action other than MOVE.
	 */
	private int mDrag = 0; // 1 move, 2 resize
	private float mLastX, mLastY;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SYMCropImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		mBitmap = bm;
		// Any new bitmap, including a rotated one, gets a fresh frame at the next draw.
		mR = -1;
		super.setImageBitmap(bm);
	}

	public void setCropMode(CropMode mode)
	{
		mCropMode = mode;
		invalidate();
	}

	public void setHandleShowMode(ShowMode mode)
	{
		mbShowHandles = mode == ShowMode.SHOW_ALWAYS;
		invalidate();
	}

	public void rotateImage(RotateDegrees degrees)
	{
		if (mBitmap == null)
			return;
		Matrix m = new Matrix();
		m.postRotate(90);
		// The rotated copy replaces the stored bitmap, so repeated calls turn the photo a further
		// 90 degrees each time.
		setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true));
	}

	// Where the photo is drawn, in view coordinates
	private RectF getImageRect()
	{
		RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getImageMatrix().mapRect(r);
		r.offset(getPaddingLeft(), getPaddingTop());
		return r;
	}

	private void clampFrame(RectF img)
	{
		// The radius runs from 24 px to half the shorter image side and the centre is kept so the
		// circle stays inside the photo, e.g. a 400×300 image allows radius 24 to 150.
		mR = Math.max(24, Math.min(mR, Math.min(img.width(), img.height()) / 2));
		mCx = Math.max(img.left + mR, Math.min(mCx, img.right - mR));
		mCy = Math.max(img.top + mR, Math.min(mCy, img.bottom - mR));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mBitmap == null)
			return;
		RectF img = getImageRect();
		if (mR < 0)
		{
			mCx = img.centerX();
			mCy = img.centerY();
			// The first draw centres the frame with a radius of 40% of the shorter side, e.g. 120
			// for 400×300.
			mR = Math.min(img.width(), img.height()) * 0.4f;
		}
		clampFrame(img);
		Path shade = new Path();
		// Even-odd filling of the rectangle plus the circle darkens only the photo outside the
		// circle.
		shade.setFillType(Path.FillType.EVEN_ODD);
		shade.addRect(img, Path.Direction.CW);
		shade.addCircle(mCx, mCy, mR, Path.Direction.CW);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x99000000);
		canvas.drawPath(shade, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(mCx, mCy, mR, mPaint);
		if (mbShowHandles)
		{
			mPaint.setStyle(Paint.Style.FILL);
			float[][] pts = { { mCx - mR, mCy }, { mCx + mR, mCy }, { mCx, mCy - mR }, { mCx, mCy + mR } };
			for (float[] p : pts)
				canvas.drawCircle(p[0], p[1], 12, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Before the first draw there is no frame, so touches go to ImageView.
		if (mBitmap == null || mR < 0)
			return super.onTouchEvent(ev);
		float x = ev.getX(), y = ev.getY();
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				float d = (float) Math.hypot(x - mCx, y - mCy);
				// A touch within 48 px of the circle edge resizes, one further inside moves, and
				// one outside does nothing; e.g. with radius 100, a touch 70 away resizes and one
				// 40 away moves.
				mDrag = Math.abs(d - mR) < 48 ? 2 : (d < mR ? 1 : 0);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDrag == 1)
				{
					mCx += x - mLastX;
					mCy += y - mLastY;
				}
				else if (mDrag == 2)
					mR = (float) Math.hypot(x - mCx, y - mCy);
				clampFrame(getImageRect());
				invalidate();
				break;
			default:
				mDrag = 0;
		}
		// Stored on every event, including DOWN, so each MOVE applies only the distance since the
		// previous event.
		mLastX = x;
		mLastY = y;
		return true;
	}

	/** The part of the photo inside the frame, at the photo's resolution */
	public Bitmap getCroppedBitmap()
	{
		if (mBitmap == null)
			return null;
		if (mR < 0)
			return mBitmap;
		Matrix inv = new Matrix();
		getImageMatrix().invert(inv);
		// The frame's bounding square, less padding, is mapped back to bitmap pixels, e.g. a photo
		// shown at half size with radius 100 gives a 400-pixel square.
		RectF src = new RectF(mCx - mR - getPaddingLeft(), mCy - mR - getPaddingTop(),
				mCx + mR - getPaddingLeft(), mCy + mR - getPaddingTop());
		inv.mapRect(src);
		int size = Math.max(1, Math.round(src.width()));
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (mCropMode == CropMode.CIRCLE)
		{
			c.drawCircle(size / 2f, size / 2f, size / 2f, p);
			// The circle is drawn first, then SRC_IN keeps bitmap pixels only where the circle is
			// opaque, which leaves the corners transparent.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		Matrix m = new Matrix();
		m.setRectToRect(src, new RectF(0, 0, size, size), Matrix.ScaleToFit.FILL);
		c.drawBitmap(mBitmap, m, p);
		return out;
	}
}
