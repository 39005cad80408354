/*
 * Opening the drawer loads the folders if none are loaded yet, shows them and clears selections;
 * closing it clears bBarVisible. showBar(), hideBar() and the home button open or close the drawer
 * once initializeDrawerControls() has found one, and fall back to the parent's bar otherwise.
 */
package com.fennolix.nitroid;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

/**
 * List screen whose folder list (popupFolder) is the sliding drawer of a DrawerLayout: opening the
 * drawer fills it, picking a folder closes it. Without a DrawerLayout the popup of
 * ListHolderWithPopup is used.
 */
public class DrawerHolderView extends ListHolderWithPopup
{
	protected DrawerLayout mDrawerLayout = null;

	/** Called from onResume; wires the drawer once */
	protected void initializeDrawerControls(int drawerLayoutId)
	{
		DrawerLayout dl = (DrawerLayout) findViewById(drawerLayoutId);
		// Returning for the layout already wired keeps repeated onResume calls from adding a
		// second listener; a missing view leaves the popup behaviour in place.
		if (dl == null || dl == mDrawerLayout)
			return;
		mDrawerLayout = dl;
		mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
		{
			@Override
			public void onDrawerOpened(View drawerView)
			{
				if (mFolders == null)
					updateFolders();
				activateBar();
				showFolders();
				clearSelections();
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				bBarVisible = false;
			}
		});
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void showBar()
	{
		if (mDrawerLayout == null)
		{
			super.showBar();
			return;
		}
		mDrawerLayout.openDrawer(GravityCompat.START);
		// Set here as well as by the listener, so the flag is true from the moment the drawer
		// starts opening.
		bBarVisible = true;
	}

	@Override
	protected void setBarOffset(int offset)
	{
		// A drawer has no partial position, so any offset just opens it.
		showBar();
	}

	@Override
	protected void hideBar()
	{
		if (mDrawerLayout == null)
		{
			super.hideBar();
			return;
		}
		mDrawerLayout.closeDrawer(GravityCompat.START);
		bBarVisible = false;
	}

	/** The home button opens and closes the drawer; other items are left to the screen */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null)
		{
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
				hideBar();
			else
				showBar();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
