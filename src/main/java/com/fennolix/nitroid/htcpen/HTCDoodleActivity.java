/*
 * Lets the user draw with the pen painting engine over an optional background picture and returns
 * the result as a JPEG file path. init runs on each start: it reads underlay paths from the
 * launching intent, fills a spinner to switch between them, and binds the painting view to a
 * one-group in-memory stroke store. done flattens a white background, the underlay and the strokes
 * into one bitmap, writes it to app-private storage and puts its path in the result intent.
 * Strokes survive recreation through the saved instance state, and pen events are routed by button
 * state to toggle eraser mode or hide strokes.
 */
package com.fennolix.nitroid.htcpen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.htc.painting.engine.ViewPort;
import com.htc.painting.penmenu.PenMenu;
import com.htc.pen.PenEvent;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.UIHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class HTCDoodleActivity extends BaseActivity {

	private PenMenu penMenu;
	private PaintOverView paintingView;

	protected ArrayList<String> mUnderlays = null;

	/**
	 * Holds the stroke bytes; onSaveInstanceState reads them and onRestoreInstanceState replaces
	 * the whole store.
	 */
	protected FileSerializeDAO dao = new FileSerializeDAO(null);
	/**
	 * Identity viewport, so strokes map directly onto view pixels.
	 */
	HtcPaintingViewPort mHtcPaintingViewPort = new HtcPaintingViewPort();

	protected String selectedUnderlay = null;
	/**
	 * Spinner index of the shown underlay: 0 is "<None>" and n is mUnderlays entry n-1; it is
	 * saved and restored with the instance state.
	 */
	protected int currentUnderlayPos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doodle);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Android calls onRestoreInstanceState after onStart, so when saved strokes exist the
		// store bound in init is replaced there.
		init();
	}

	public void init() {
		penMenu = (PenMenu) findViewById(R.id.pen_menu);
		paintingView = (PaintOverView) findViewById(R.id.paintingView);
		currentUnderlayPos = 0;

		// get underlay
		Intent data = getIntent();
		if (data != null) {
			mUnderlays = data
					.getStringArrayListExtra("windroid.extra.PEN_UNDERLAY_FILE_LIST");
		}
		// setup underlay (if any)
		if (mUnderlays != null && mUnderlays.size() > 0) {
			selectedUnderlay = mUnderlays.get(0);
			// Index 1 because spinner slot 0 is "<None>".
			currentUnderlayPos = 1;
			paintingView.setUnderlay(mUnderlays.get(0));
			paintingView.invalidate();
			findViewById(R.id.spn_selectoverlay).setVisibility(View.VISIBLE);
			handleOverlaySpinner();
		} else {
			findViewById(R.id.spn_selectoverlay).setVisibility(View.GONE);
			findViewById(R.id.txtOverlay).setVisibility(View.GONE);
		}

		// enable painting engine
		paintingView.setEnabled(true);
		HtcPaintingViewPort[] viewPort = { mHtcPaintingViewPort };
		int[] group = new int[1];
		paintingView.init(dao);
		// Loads one stroke group through dao, with group[0] left at 0 and the fixed viewport
		// above.
		paintingView.requestStrokeGroups(group, viewPort);
		paintingView.setDrawingPartialInvalidate(true);
		penMenu.setPaintingView(paintingView);
		penMenu.show(true, true);

		// handle buttons
		Button btnDoneSend = (Button) findViewById(R.id.btnDoneSend);
		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done(false);
			}
		});
		btnDoneSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done(true);
			}
		});
		Button btnCapture = (Button) findViewById(R.id.btnCapture);
		final Context activity = this;
		btnCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactPhotoHelper.setContactPhoto(activity, null);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resCode, Intent data) {
		super.onActivityResult(requestCode, resCode, data);
		try {
			// This branch treats the returned URI as a media-store image and reads its file path
			// from the DATA column.
			if (requestCode == 1012) {
				Cursor curs = getContentResolver().query(data.getData(),
						new String[] { android.provider.MediaStore.Images.Media.DATA },
						null, null, null);
				try {
					if (curs != null) {
						if (curs.moveToFirst()) {
							String sfile = curs.getString(0);
							// Closed and nulled here so the finally block does not close it a
							// second time.
							curs.close();
							curs = null;
							Bitmap bmp = BitmapFactory.decodeFile(sfile);
							// Handed the view's width and height so the picture lines up with
							// strokes drawn from the view's origin.
							bmp = ContactPhotoHelper.resizePhoto(bmp, paintingView.getWidth(), paintingView.getHeight());
							paintingView.setUnderlay(bmp);
						}
					}
				} catch (Exception e) {
					// ignore
				} finally {
					if (curs != null)
						curs.close();
				}
			} else if (requestCode == 1013) {
				// The URI comes from a static field, which is cleared so a later result cannot
				// reuse it.
				Uri buri = ContactPhotoHelper.mCurrentUriPic;
				ContactPhotoHelper.mCurrentUriPic = null;
				Bitmap bmp = MediaStore.Images.Media.getBitmap(
						getContentResolver(), buri);
				// delete the photo that was used as source
				MainApp.Instance.getContentResolver().delete(buri, null, null);
				bmp = ContactPhotoHelper.resizePhoto(bmp, paintingView.getWidth(), paintingView.getHeight());
				paintingView.setUnderlay(bmp);
			}
		} catch (Exception e) {
		}
	}

	protected void done(boolean sendNow) {
		// get the bitmap
		Bitmap bmp = Bitmap.createBitmap(paintingView.getWidth(),
				paintingView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canv = new Canvas(bmp);
		// fill it in white, because canvas does not support transparent
		// background
		// for JPEGs
		Paint pnt = new Paint();
		pnt.setColor(Color.WHITE);
		canv.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), pnt);
		// draw the underlay
		try {
			// With no underlay set this draw fails and the output keeps only the white fill and
			// strokes.
			canv.drawBitmap(paintingView.underlay, 0, 0, null);
		} catch (Exception e) {
		}
		// draw the scribbles on top
		paintingView.drawOnCanvas(canv);

		// generate out the file for processing
		try {
			// The millisecond timestamp gives each call a distinct file name.
			String fname = "DOODLE_"
					+ Calendar.getInstance().getTimeInMillis() + ".jpg";
			FileOutputStream fos = openFileOutput(fname, MODE_PRIVATE);
			// getFileStreamPath resolves the same private file that openFileOutput just created,
			// so its absolute path can be passed back.
			File fl = getFileStreamPath(fname);
			// JPEG at quality 50; only a successful compress sets the result and finishes.
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
				Log.d("TEST", "Failed to compress");
				UIHelpers.showToast(MainApp.Instance, getString(R.string.failed_to_compress_file));
			} else {
				// set result and end activity
				Intent intent = getIntent();
				intent.putExtra("windroid.extra.SELECTED_PATH", fl.getAbsolutePath());
				if (sendNow)
					intent.putExtra("windroid.extra.SEND_NOW", true);
				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// should only be called if mUnderlays is not empty and mUnderlays.size() >
	// 0
	private void handleOverlaySpinner() {
		// One slot longer than the list: slot 0 is "<None>" and slot i+1 shows only the file name
		// of entry i, so paths "/a/x.png" and "/a/y.png" give {"<None>", "x.png", "y.png"}.
		String[] Overlays = new String[mUnderlays.size() + 1];
		Overlays[0] = "<None>";
		for (int i = 0; i < mUnderlays.size(); i++) {
			File fl = new File(mUnderlays.get(i));
			Overlays[i + 1] = fl.getName();
		}

		Spinner spn = (Spinner) findViewById(R.id.spn_selectoverlay);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, Overlays);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(spinnerArrayAdapter);

		int offs = currentUnderlayPos;
		// Starts on currentUnderlayPos, which init sets to 1 for the first underlay.
		spn.setSelection(offs);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				try {
					// Slot 0 clears the underlay; any other slot maps back to its list entry by
					// subtracting one.
					if (pos == 0) {
						paintingView.setUnderlay((String) null);
						paintingView.invalidate();
					} else {
						selectedUnderlay = mUnderlays.get(pos - 1);
						paintingView.setUnderlay(mUnderlays.get(pos - 1));
						paintingView.invalidate();
					}
				} catch (Exception e) {
					// do nothing
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				paintingView.setUnderlay((String) null);
				paintingView.invalidate();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both are nulled after release, and getRectF in the viewport reads paintingView, so it
		// cannot run after this point.
		penMenu.onDestroy();
		penMenu = null;
		paintingView.destroy();
		paintingView = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pen settings are saved on every pause and reloaded on every resume.
		penMenu.restoreSetting();
	}

	@Override
	public void onPause() {
		super.onPause();
		penMenu.saveSetting();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		penMenu.OnRestoreInstanceState(savedInstanceState);
		// Falls back to 0, the "<None>" slot, when the bundle has no saved position.
		currentUnderlayPos = savedInstanceState.getInt("selUnderlay", 0);
		if (savedInstanceState.containsKey("strokes")) {
			// The saved bytes become the new store and are loaded into the painting view the same
			// way init does.
			dao = new FileSerializeDAO(savedInstanceState.getByteArray("strokes"));
			HtcPaintingViewPort[] viewPort = { mHtcPaintingViewPort };
			int[] group = new int[1];
			paintingView.init(dao);
			paintingView.requestStrokeGroups(group, viewPort);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		penMenu.OnSaveInstanceState(outState);
		// Group 0 is asked to save into dao before its bytes are read, so the bundle gets the
		// current strokes.
		paintingView.requestSaveStrokeGroup(0);
		outState.putByteArray("strokes", dao.getStroke());
		outState.putInt("selUnderlay", currentUnderlayPos);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (penMenu.handleKeyEvent(keyCode, event)) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;
		boolean isPenEvent = PenEvent.isPenEvent(event);
		// Finger touches go straight to the normal dispatch path.
		if (!isPenEvent) {// finger behavior
			result = super.dispatchTouchEvent(event);
		} else {// pen behavior
			final int action = PenEvent.PenAction(event);
			final int buttonStates = PenEvent.PenButton(event);
			switch (buttonStates) {
			case 40:// erase over
				penMenu.setEraserMode(false);
				penMenu.forceHideStroke(false);
				result = super.dispatchTouchEvent(event);
				break;
			case 41:// eraser button held: hide strokes, consume the event
				// In this case and the next, actions other than 30 and 31 leave the pen menu
				// unchanged.
				if (action == 30) {
					penMenu.forceHideStroke(true);
				} else if (action == 31) {
					penMenu.forceHideStroke(false);
				}
				result = true;
				break;
			case 42:// Erase mode
				if (action == 30) {
					penMenu.setEraserMode(true);
				} else if (action == 31) {
					penMenu.setEraserMode(false);
				}
				result = super.dispatchTouchEvent(event);
				break;
			default:
				result = super.dispatchTouchEvent(event);
				break;
			}
		}	
		return result;
	}

	/**
	 * Fixed transform for the painting engine: no origin shift, offset or rotation, and a scale of
	 * 1 on both axes, so the scaling pivot has no effect. Only getRectF depends on the view,
	 * returning its current drawing rectangle as floats.
	 */
	public class HtcPaintingViewPort extends ViewPort {
		protected float getOriginX() {
			return 0;
		}

		protected float getOriginY() {
			return 0;
		}

		public float getOffsetX() {
			return 0;
		}

		public float getOffsetY() {
			return 0;
		}

		public float getRotateDeg() {
			return 0;
		}

		public float getRotatePivotX() {
			return 0;
		}

		public float getRotatePivotY() {
			return 0;
		}

		public float getScaleX() {
			return 1f;
		}

		public float getScaleY() {
			return 1f;
		}

		public float getScalingPivotX() {
			return 50;
		}

		public float getScalingPivotY() {
			return 50;
		}

		public RectF getRectF() {
			Rect rect = new Rect();
			paintingView.getDrawingRect(rect);
			RectF rectF = new RectF(rect);
			return rectF;
		}

	}

}
