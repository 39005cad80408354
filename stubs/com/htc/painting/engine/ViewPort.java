// Stand-in for the HTC pen SDK's view port: the transform of a stroke group (the plain drawing view uses none).
package com.htc.painting.engine;

import android.graphics.RectF;

public abstract class ViewPort {
	protected abstract float getOriginX();

	protected abstract float getOriginY();

	public abstract float getOffsetX();

	public abstract float getOffsetY();

	public abstract float getRotateDeg();

	public abstract float getRotatePivotX();

	public abstract float getRotatePivotY();

	public abstract float getScaleX();

	public abstract float getScaleY();

	public abstract float getScalingPivotX();

	public abstract float getScalingPivotY();

	public abstract RectF getRectF();
}
