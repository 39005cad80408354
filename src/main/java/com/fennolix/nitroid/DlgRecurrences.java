/*
 * Edits an event's repeat rule. The constructor seeds the type spinner, interval, weekday boxes
 * and end choice from the event; fillTypes rebuilds the type labels whenever the interval or the
 * weekdays change; and after OK, updateRecurrenceInfo copies the final choice back into an event.
 * The end date comes from a date dialog of the owning Activity, opened after this dialog is
 * published in EditEvent.mRecurenceDialog, and mRecurUntilDateSetListener applies the picked date.
 * Spinner positions map to stored RecType values through REC_TYPES, and the weekday row is shown
 * only for the weekly position.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.calendar.EditEvent;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Recurrence editor: none, daily, weekly (on chosen days), monthly (on the start's day) or yearly
 * (on the start's day and month), every n, with no end, an end date (picked through the owner's
 * dialog 7) or a number of occurrences. OK dismisses; updateRecurrenceInfo then writes the choice
 * into the event.
 */
public class DlgRecurrences extends Dialog {
	/** Spinner position -> RecType; position 0 is no recurrence. */
	private static final int[] REC_TYPES = { -1, 0, 1, 2, 5 };
	/**
	 * Positions in the end spinner: 0 is no end date, 1 an until date, 2 a count of occurrences.
	 */
	private static final int END_DATE = 1, END_COUNT = 2;
	public boolean Cancelled = false;
	public Date mRecurrenceUntil;
	private Date mStart;
	private Spinner mType;
	private EditText mInterval;
	private EditText mCount;
	private CheckBox[] mDays = new CheckBox[7];
	private LinearLayout mDayRow;
	private Spinner mEnd;
	private Button mUntil;
	/**
	 * Set while fillTypes runs, so a call made during the rebuild returns at once.
	 */
	private boolean mbFilling = false;

	public DatePickerDialog.OnDateSetListener mRecurUntilDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months are 0-based like Date's, and this deprecated constructor counts
			// years from 1900; 23:59 keeps the picked day itself inside the series. Picking a date
			// also switches the end choice to until.
			mRecurrenceUntil = new Date(year - 1900, month, day, 23, 59);
			mUntil.setText(DateFormat.format("dd MMM, yyyy", mRecurrenceUntil));
			mEnd.setSelection(END_DATE);
		}
	};

	public DlgRecurrences(Context ctx, Event evt) {
		super(ctx);
		mStart = evt.StartDateTime != null ? evt.StartDateTime : new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStart);
		// 0 for Sunday to 6 for Saturday, the same index used for mDays and for the bits of
		// RecDayOfWeek.
		int startDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
		cal.add(Calendar.MONTH, 1);
		// Without a stored end date, the default is one month after the start, e.g. a start on 15
		// Mar gives 15 Apr.
		mRecurrenceUntil = evt.RecUntil != null && evt.RecUntil.getTime() > 0 ? evt.RecUntil : cal.getTime();

		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(12, 12, 12, 12);
		mType = new Spinner(ctx);
		ll.addView(mType);
		mInterval = numberBox(ctx, evt.RecInterval > 0 ? evt.RecInterval : 1);
		ll.addView(row(ctx, R.string.repeat_every, mInterval));
		mDayRow = new LinearLayout(ctx);
		for (int i = 0; i < 7; i++) {
			mDays[i] = new CheckBox(ctx);
			mDays[i].setText(DateUtils.getDayOfWeekString(i + 1, DateUtils.LENGTH_SHORTEST));
			// A weekly event ticks its stored days; anything else ticks only the start's weekday,
			// e.g. a Wednesday start ticks index 3.
			mDays[i].setChecked(evt.IsRecurrence && evt.RecType == 1 ? (evt.RecDayOfWeek & (1 << i)) != 0
					: i == startDay);
			mDayRow.addView(mDays[i]);
		}
		ll.addView(mDayRow);
		mUntil = new Button(ctx);
		mUntil.setText(DateFormat.format("dd MMM, yyyy", mRecurrenceUntil));
		mCount = numberBox(ctx, evt.RecOccurrences > 0 ? evt.RecOccurrences : 10);
		mEnd = new Spinner(ctx);
		ArrayAdapter<String> ends = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, new String[] {
				ctx.getString(R.string.no_end_date), ctx.getString(R.string.until_), ctx.getString(R.string.occurrences_) });
		ends.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEnd.setAdapter(ends);
		// A count takes precedence over an end date when the event has both.
		mEnd.setSelection(evt.RecOccurrences > 0 ? END_COUNT : evt.RecUntil != null && evt.RecUntil.getTime() > 0 ? END_DATE : 0);
		ll.addView(row(ctx, 0, mEnd, mUntil, mCount));
		Button ok = new Button(ctx);
		ok.setText(R.string.ok);
		Button cancel = new Button(ctx);
		cancel.setText(R.string.cancel);
		ll.addView(row(ctx, 0, ok, cancel));
		ScrollView sv = new ScrollView(ctx);
		sv.addView(ll);
		setContentView(sv);

		final Activity owner = ctx instanceof Activity ? (Activity) ctx : null;
		mUntil.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is published through a static field before the owner's date dialog
				// opens; without an Activity context no picker is shown.
				EditEvent.mRecurenceDialog = DlgRecurrences.this;
				if (owner != null)
					owner.showDialog(EditEvent.RECURRENCE_END_DATE_DIALOG_ID);
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		for (CheckBox cb : mDays)
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean checked) {
					fillTypes();
				}
			});
		mInterval.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				fillTypes();
			}
		});
		AdapterView.OnItemSelectedListener shower = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// One listener serves both spinners and reads both positions, so a change to
				// either refreshes all three visibilities; type position 2 is weekly.
				mDayRow.setVisibility(mType.getSelectedItemPosition() == 2 ? View.VISIBLE : View.GONE);
				mUntil.setVisibility(mEnd.getSelectedItemPosition() == END_DATE ? View.VISIBLE : View.GONE);
				mCount.setVisibility(mEnd.getSelectedItemPosition() == END_COUNT ? View.VISIBLE : View.GONE);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		mType.setOnItemSelectedListener(shower);
		mEnd.setOnItemSelectedListener(shower);
		int sel = 0;
		// RecType 6 selects the position of 5 and RecType 3 that of 2; a non-recurring event keeps
		// position 0, none.
		for (int i = 1; evt.IsRecurrence && i < REC_TYPES.length; i++)
			if (REC_TYPES[i] == evt.RecType || (evt.RecType == 6 && REC_TYPES[i] == 5) || (evt.RecType == 3 && REC_TYPES[i] == 2))
				sel = i;
		// Labels are built before selecting, because setSelection needs the adapter and fillTypes
		// restores only a position above 0.
		fillTypes();
		mType.setSelection(sel);
	}

	/** The choices read as the result would: "Every 2 week(s) on Mon", ... */
	private void fillTypes() {
		if (mbFilling)
			return;
		mbFilling = true;
		Context ctx = getContext();
		// A scratch event carries the start, the current interval and the weekdays, so each label
		// comes from getRecurrenceDescription with the live settings.
		Event sample = new Event();
		sample.IsRecurrence = true;
		sample.StartDateTime = mStart;
		sample.RecInterval = getInterval();
		ArrayList<String> items = new ArrayList<String>();
		items.add(ctx.getString(R.string.none));
		for (int i = 1; i < REC_TYPES.length; i++) {
			sample.RecType = REC_TYPES[i];
			sample.RecDayOfWeek = REC_TYPES[i] == 1 ? getDayMask() : 0;
			// Yearly labels with an interval above 1 are built here from the start's day and short
			// month name instead of from the event's description.
			items.add(REC_TYPES[i] == 5 && sample.RecInterval > 1 ? String.format(ctx.getString(R.string.every_d_year_on_s_s),
					sample.RecInterval, StoopidHelpers.formatNumberSuffix(mStart.getDate()),
					DateUtils.getMonthString(mStart.getMonth(), DateUtils.LENGTH_SHORT)) : sample.getRecurrenceDescription());
		}
		// Replacing the adapter resets the spinner, so the chosen position is read first and put
		// back; position 0 needs no restore.
		int sel = mType.getSelectedItemPosition();
		ArrayAdapter<String> ad = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mType.setAdapter(ad);
		if (sel > 0)
			mType.setSelection(sel);
		mbFilling = false;
	}

	private int getInterval() {
		try {
			// Empty, non-numeric or too large text gives 1, and values below 1 are raised to 1.
			return Math.max(1, Integer.parseInt(mInterval.getText().toString().trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** Bit i for Calendar day i+1 (Sunday = bit 0); the start's day when none is checked. */
	private int getDayMask() {
		// Ticking Monday and Wednesday gives 1<<1 | 1<<3 = 2 | 8 = 10.
		int mask = 0;
		for (int i = 0; i < 7; i++)
			if (mDays[i].isChecked())
				mask |= 1 << i;
		if (mask == 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mStart);
			// No ticked day falls back to the start's weekday, so the mask is never 0: a Sunday
			// start gives 1 << 0 = 1.
			mask = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
		}
		return mask;
	}

	/**
	 * Writes the choice into evt. A weekly series starting on a day it does not include moves
	 * (with its end) to the first day it does.
	 */
	public void updateRecurrenceInfo(Event evt) {
		int pos = mType.getSelectedItemPosition();
		evt.IsRecurrence = pos > 0;
		if (!evt.IsRecurrence)
			return;
		evt.RecType = REC_TYPES[pos];
		evt.RecInterval = getInterval();
		// Only the weekly type keeps a day mask; the week of month is always cleared.
		evt.RecDayOfWeek = evt.RecType == 1 ? getDayMask() : 0;
		evt.RecWeekOfMonth = 0;
		int end = mEnd.getSelectedItemPosition();
		// Only the selected kind of end is kept; the other is cleared to null or 0.
		evt.RecUntil = end == END_DATE ? mRecurrenceUntil : null;
		evt.RecOccurrences = 0;
		if (end == END_COUNT) {
			try {
				// A blank or non-numeric count becomes 1, and counts below 1 are raised to 1.
				evt.RecOccurrences = Math.max(1, Integer.parseInt(mCount.getText().toString().trim()));
			} catch (NumberFormatException e) {
				evt.RecOccurrences = 1;
			}
		}
		if (evt.StartDateTime == null)
			return;
		Calendar cal = Calendar.getInstance();
		cal.setTime(evt.StartDateTime);
		// The event's length is measured before the start moves so that the end shifts by the same
		// amount; with no end time, the end becomes equal to the start.
		long len = evt.EndDateTime != null ? evt.EndDateTime.getTime() - evt.StartDateTime.getTime() : 0;
		// Steps forward a day at a time until the start falls on a ticked weekday; getDayMask
		// never returns 0, so this stops within six steps. A Sunday start with only Monday ticked
		// (mask 2) moves one day.
		while (evt.RecType == 1 && (evt.RecDayOfWeek & (1 << (cal.get(Calendar.DAY_OF_WEEK) - 1))) == 0)
			cal.add(Calendar.DAY_OF_MONTH, 1);
		evt.StartDateTime = cal.getTime();
		evt.EndDateTime = new Date(cal.getTimeInMillis() + len);
		// Day of month and 1-based month are taken from the start after any move, e.g. 3 June
		// gives 3 and 6.
		evt.RecDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		evt.RecMonthOfYear = cal.get(Calendar.MONTH) + 1;
	}

	private static EditText numberBox(Context ctx, int value) {
		EditText et = new EditText(ctx);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setEms(3);
		et.setText("" + value);
		return et;
	}

	/** A horizontal row: an optional label, then the views. */
	private static LinearLayout row(Context ctx, int label, View... views) {
		LinearLayout ll = new LinearLayout(ctx);
		if (label != 0) {
			TextView tv = new TextView(ctx);
			tv.setText(label);
			ll.addView(tv);
		}
		for (View v : views)
			ll.addView(v);
		return ll;
	}
}
