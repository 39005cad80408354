/*
 * Loads a contact's photo into an ImageView and keeps a process-wide cache of bitmaps keyed by
 * contact ID. doInBackground returns at once, so the database read, decode and circular crop all
 * run in onPostExecute on the UI thread. The view's tag must hold the contact ID for the load to
 * happen. If there is no photo, a shared blank-person bitmap is shown instead.
 */
package com.fennolix.nitroid.helpers;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ShowContactImageTask extends AsyncTask<ImageView, Void, Long>
{
    protected Long mID = -1L;
    protected static Bitmap mBlankImage = null;
    protected ImageView iv = null;

    /**
     * Soft references let the runtime reclaim cached bitmaps when memory runs low.
     */
    protected static HashMap<Long, SoftReference<Bitmap>> mImageMap = new HashMap<Long, SoftReference<Bitmap>>();

    protected static void populateImage(Long tag, Bitmap img)
    {
        mImageMap.put(tag, new SoftReference<Bitmap>(img));
    }

    public static void clear()
    {
        mImageMap.clear();
    }

    public static Bitmap getImage(long tag)
    {
        try
        {
            SoftReference<Bitmap> drw = mImageMap.get(tag);
            if (drw == null)
                return null;

            Bitmap bitmap = drw.get();
            if (bitmap != null)
                return bitmap;

            // The entry's bitmap has been collected, so the stale key is removed and the caller
            // gets null.
            mImageMap.remove(tag);
        }
        catch(Exception e){}
        return null;
    }


    public ShowContactImageTask(ImageView v, Long ID)
    {
        iv = v;
        mID = ID;
    }

    @Override
    protected void onPostExecute(Long result)
    {
        super.onPostExecute(result);
        boolean bset = false;

        if (isCancelled() || iv == null)
            return;

        try
        {
            Long tag = ((Long) ((ImageView) iv).getTag());

            // A tag that doesn't match means the view now belongs to a different contact, so no
            // photo is loaded for this task's ID.
            if (tag != null && tag.equals(mID))
            {
                // Clearing the tag stops a later task with the same ID from loading into this view
                // again.
                iv.setTag(null);

                SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                Contact ct = Contact.getContactForID(db, tag.longValue());

                if (ct != null && ct.Photo != null && ct.Photo.length > 0)
                {
                    Bitmap bm = BitmapFactory.decodeByteArray(ct.Photo, 0, ct.Photo.length);
                    Bitmap circbm = StoopidHelpers.getCircularBitmap(bm);
                    if (circbm != null)
                        bm = circbm;

                    iv.setImageBitmap(bm);
                    populateImage(mID, bm);
                    bset = true;
                }
            }

            if (!bset && iv != null)
            {
                if (mBlankImage == null)
                    mBlankImage = BitmapFactory.decodeResource(MainApp.Instance.getResources(), R.drawable.ic_action_blankperson);

                // The blank image is cached only when the tag matched, so a contact without a
                // photo is not looked up again.
                if (tag != null && tag.equals(mID))
                    populateImage(mID, mBlankImage);

                iv.setImageBitmap(mBlankImage);
            }
        }
        catch(Throwable e)
        {
            // nothing to do here
        }
    }

    @Override
    protected synchronized Long doInBackground(ImageView... params)
    {
        return 0L;
    }
}
