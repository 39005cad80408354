package com.fennolix.nitroid.helpers;

import android.view.View;

public class SubViewCache
{
    /**
     * Support class to quickly find and cache the contained sub-views within
     * list items instead of using findViewById() every execution
     *
     * @param view The view whose child will be searched.
     * @param childid The ID of the subview that will be returned.
     * @return The child view with ID childid.
     */
    public static View findAndCacheView(View view, int childid)
    {
        // The child ID doubles as the tag key, which View.setTag(int, Object) allows because it is
        // a resource ID. A null lookup result is searched again on the next call.
        Object tag = view.getTag(childid);
        View child;
        if (tag != null)
            child = (View) tag;
        else
        {
            child = view.findViewById(childid);
            view.setTag(childid, child);
        }
        return child;
    }
}
