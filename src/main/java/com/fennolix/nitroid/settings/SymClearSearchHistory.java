/*
 * Lets the user clear stored search history for email, contacts, calendar, tasks and notes, either
 * one category at a time or all at once. onCreate loads the layout, keeps the five checkboxes in
 * fields and labels three buttons in upper case, all sharing onClick as their listener. onClick
 * reads the checkboxes only when the clear button is pressed, and each button closes the screen
 * with finish().
 */
package com.fennolix.nitroid.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.sym.utiity.SYMUtils;

public class SymClearSearchHistory extends BaseActivity implements View.OnClickListener {

    /**
     * These checkboxes are read only at clear time, so ticking or unticking them has no effect
     * until the clear button is pressed.
     */
    private CheckBox mEmailCheckBox;
    private CheckBox mContactcheckBox;
    private CheckBox mCalendarCheckBox;
    private CheckBox mTaskCheckBox;
    private CheckBox mNotesCheckBox;

    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this, R.layout.sym_clear_search_history_layout);

        TextView titleTV = (TextView) findViewById(R.id.titleTV);
        titleTV.setText(getResources().getString(R.string.clear_search_history));

        mEmailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
        mContactcheckBox = (CheckBox) findViewById(R.id.contactCheckBox);
        mCalendarCheckBox = (CheckBox) findViewById(R.id.calendarCheckBox);
        mTaskCheckBox = (CheckBox) findViewById(R.id.taskCheckBox);
        mNotesCheckBox = (CheckBox) findViewById(R.id.notesCheckBox);

        Button btn = (Button) findViewById(R.id.btnMenuSubActionCancel);
        btn.setText(getResources().getString(R.string.cancel).toUpperCase());
        btn.setOnClickListener(this);

        Button btn1 = (Button) findViewById(R.id.btnMenuSubActionapply);
        btn1.setText(getResources().getString(R.string.clear).toUpperCase());
        btn1.setOnClickListener(this);

        // The middle button is made visible and carries the clear-all action, which ignores the
        // checkboxes.
        Button btn2 = (Button) findViewById(R.id.btnMenuSubActionMiddle);
        btn2.setText(getResources().getString(R.string.clear_all).toUpperCase());
        btn2.setVisibility(View.VISIBLE);
        btn2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMenuSubActionCancel:
                finish();
                break;

            // Each ticked box triggers its own SYMUtils clear call, in the order shown; with no
            // box ticked nothing is cleared, but the screen still closes.
            case R.id.btnMenuSubActionapply:
                if (mEmailCheckBox.isChecked())
                    SYMUtils.clearEmailSearchHistory();
                if (mContactcheckBox.isChecked())
                    SYMUtils.clearContactSearchHistory();
                if (mCalendarCheckBox.isChecked())
                    SYMUtils.clearCalendarSearchHistory();
                if (mTaskCheckBox.isChecked())
                    SYMUtils.clearTaskSearchHistory();
                if (mNotesCheckBox.isChecked())
                    SYMUtils.clearNotesSearchHistory();
                finish();
                break;

            // Clears every category in one call, whatever the checkbox state.
            case R.id.btnMenuSubActionMiddle:
                SYMUtils.clearAllSearchHistory();
                finish();
                break;
        }
    }
}
