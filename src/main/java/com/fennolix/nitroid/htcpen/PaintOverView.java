/*
 * Painting view that draws an optional background bitmap at its top-left corner before the engine
 * draws its strokes, so strokes appear over the picture. The path setter decodes a file, leaving
 * no underlay for null or a failed decode.
 */
package com.fennolix.nitroid.htcpen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.htc.painting.engine.HtcPaintingView;

public class PaintOverView extends HtcPaintingView {

	Bitmap underlay = null;

	public PaintOverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (underlay != null) {
			canvas.drawBitmap(underlay, 0, 0, null);
		}
		super.onDraw(canvas);
	}

	/**
	 * Does not invalidate by itself; callers here call invalidate afterwards.
	 */
	public void setUnderlay(String s) {
		underlay = null;
		if (s != null) {
			try {
				underlay = BitmapFactory.decodeFile(s);
			} catch (Exception e) {
			}
		}
	}

	public void setUnderlay(Bitmap bmp) {
		underlay = bmp;
		invalidate();
	}
}
