/*
 * Feeds the home pager with one fragment per page and lets the home screen reload every visible
 * page. The page count and page data come from HomePage each time they are asked for. Fragments
 * report themselves through fragmentAdded into a static list of weak references, so the list does
 * not keep destroyed fragments alive. refreshView prunes that list, reloads the live pages, and
 * notifies the pager so it picks up a changed count.
 */
package com.fennolix.nitroid.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fennolix.data.appobjects.HomePage;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** Home pager: one HomePageFragment per configured home page, in HomePageSequence order. */
public class HomePageAdapter extends FragmentStatePagerAdapter {
	// pages whose views exist, so refreshView can reload their lists
	private static final ArrayList<WeakReference<HomePageFragment>> mLivePages = new ArrayList<WeakReference<HomePageFragment>>();

	public HomePageAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Fragments are compared by identity, so a fragment that reports itself twice is listed once.
	 */
	public static void fragmentAdded(HomePageFragment frag) {
		synchronized (mLivePages) {
			for (WeakReference<HomePageFragment> ref : mLivePages)
				if (ref.get() == frag)
					return;
			mLivePages.add(new WeakReference<HomePageFragment>(frag));
		}
	}

	@Override
	public int getCount() {
		return HomePage.getPageCount();
	}

	@Override
	public Fragment getItem(int position) {
		HomePage page = HomePage.getPage(BaseServiceProvider.getAppDatabase(), position);
		// a page that vanished gives an empty fragment rather than a crash
		return page == null ? new HomePageFragment() : HomePageFragment.newInstance(page);
	}

	/** Reloads the list of every live page and picks up a changed page count. */
	public void refreshView() {
		ArrayList<HomePageFragment> pages = new ArrayList<HomePageFragment>();
		synchronized (mLivePages) {
			// The loop runs backwards so that removing index i does not shift the entries still to
			// be visited.
			for (int i = mLivePages.size() - 1; i >= 0; i--) {
				HomePageFragment frag = mLivePages.get(i).get();
				// Collected fragments and detached ones are dropped from the list.
				if (frag == null || !frag.isAdded())
					mLivePages.remove(i);
				else
					pages.add(frag);
			}
		}
		// Pages are refreshed after the lock is released, so a fragment's refresh never runs while
		// the list is locked.
		for (HomePageFragment frag : pages)
			frag.refreshView();
		notifyDataSetChanged();
	}
}
