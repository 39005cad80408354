// Stand-in for the HTC pen SDK's pen menu: without a pen there are no pen settings, so it shows nothing and keeps no state.
package com.htc.painting.penmenu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.htc.painting.engine.HtcPaintingView;

/**
 * Starts as GONE; every method has an empty body and handleKeyEvent always returns false.
 */
public class PenMenu extends View {

	public PenMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	public void setPaintingView(HtcPaintingView view) {
	}

	public void show(boolean show, boolean animate) {
	}

	public void onDestroy() {
	}

	public void restoreSetting() {
	}

	public void saveSetting() {
	}

	public void OnRestoreInstanceState(Bundle state) {
	}

	public void OnSaveInstanceState(Bundle state) {
	}

	public boolean handleKeyEvent(int keyCode, KeyEvent event) {
		return false;
	}

	public void setEraserMode(boolean eraser) {
	}

	public void forceHideStroke(boolean hide) {
	}
}
