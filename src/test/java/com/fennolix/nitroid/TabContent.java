/*
 * Robolectric shadow of TabHost whose getTabContentView supplies a content frame when the host has
 * none. It adds a tab widget if that is also missing, then a frame with the tabcontent id. It
 * gives the host the tabhost id and sets the host as the activity's content view.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/** Host setting for every Robolectric run (robolectric.properties): under an AppCompat theme Robolectric leaves
 * TabActivity's tab host without its content frame and off the window; this gives it the frame a device has. */
@Implements(TabHost.class)
public class TabContent extends ShadowTabHost
{
	@RealObject
	TabHost mHost;

	@Implementation
	protected FrameLayout getTabContentView()
	{
		FrameLayout f = (FrameLayout) mHost.findViewById(android.R.id.tabcontent);
		if (f == null)
		{
			// TabHost setup needs both a view with the tabs id and one with the tabcontent id.
			if (mHost.findViewById(android.R.id.tabs) == null)
			{
				TabWidget w = new TabWidget(mHost.getContext());
				w.setId(android.R.id.tabs);
				mHost.addView(w);
			}
			mHost.addView(f = new FrameLayout(mHost.getContext()));
			f.setId(android.R.id.tabcontent);
			mHost.setId(android.R.id.tabhost);
			((Activity) mHost.getContext()).setContentView(mHost);
		}
		// Later calls find the frame by its id and return it without adding any more views.
		return f;
	}
}
