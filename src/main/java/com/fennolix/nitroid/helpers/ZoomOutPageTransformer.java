/*
 * Scales and fades home pager pages by their offset from the centre, and hides pages more than one
 * page away.
 */
package com.fennolix.nitroid.helpers;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Home pager animation: pages shrink and fade as they slide away from the centre. */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			page.setAlpha(0);
			return;
		}
		// Worked value: position 0.1 gives scale 0.9, margin 0.05 and alpha 0.5 + (0.05/0.15)×0.5
		// ≈ 0.67; from |position| 0.15 on, scale stays 0.85 and alpha 0.5.
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float margin = (1 - scale) / 2;
		// keep the shrunk page next to its neighbour instead of leaving a gap
		if (position < 0)
			page.setTranslationX(page.getWidth() * margin - page.getHeight() * margin / 2);
		else
			page.setTranslationX(-page.getWidth() * margin + page.getHeight() * margin / 2);
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
