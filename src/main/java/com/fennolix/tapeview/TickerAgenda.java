/*
 * Standalone activity that fills vwTickerBlock with a date tape. No change listener is attached,
 * so taps and drags move only the tape itself.
 */
package com.fennolix.tapeview;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.fennolix.honey.nitroid.R;

public class TickerAgenda extends Activity
{	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.tickeragenda);
     LinearLayout ll=(LinearLayout)findViewById(R.id.vwTickerBlock);
     ll.removeAllViews();
     ll.addView(new TapeView(this,new DateTapeServer()));
    }

}
