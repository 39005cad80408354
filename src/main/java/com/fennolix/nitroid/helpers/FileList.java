/*
 * An ArrayAdapter that draws file picker rows, tracks checked files by path, and loads image
 * thumbnails off the main thread. Each new row view gets a ViewHolder and its listeners once.
 * Every bind then updates the holder's item and the checkbox tag, so those listeners act on the
 * current item. Thumbnails are decoded by one AsyncTask per bind and cached by path in a static
 * LruCache, and a reused row's pending task is cancelled before a new one is started.
 */
package com.fennolix.nitroid.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.fennolix.choosers.ChoiceItemBase;
import com.fennolix.choosers.file.FileChoiceItem;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.FilePicker;
import android.widget.TextView;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class FileList extends ArrayAdapter<ChoiceItemBase>
{
    FilePicker mParentView = null;
    /**
     * Thumbnail edge length in pixels, read from R.dimen.sym_contact_icon_size.
     */
    private int PHOTO_IMAGE_SIZE;
    /**
     * Static, so every FileList shares it. With LruCache's default sizing of one unit per entry,
     * it keeps the 64 most recently used thumbnails.
     */
    private static final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(64);

    /**
     * Checked files, with the path as both key and value. Checks survive scrolling because each
     * bind restores the checkbox state from this table.
     */
    public Hashtable<String, String> selectedItems = new Hashtable<String, String>();
    
    public FileList(FilePicker par, int parentViewID, int textViewResourceId, ArrayList<ChoiceItemBase> files)
    {
        super(par, parentViewID, textViewResourceId, files);
        mParentView = par;
        PHOTO_IMAGE_SIZE = mParentView.getResources().getDimensionPixelSize(R.dimen.sym_contact_icon_size);
    }

    /**
     * Every item must be a FileChoiceItem, since each is cast without a check.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Bitmap cachedBitmap = null;
        ChoiceItemBase cib = getItem(position);
        final FileChoiceItem ai = (FileChoiceItem) cib;
        View row = convertView;
        if (row == null)
        {
            row = StoopidHelpers.inflateWithCatch(getContext(),  R.layout.sym_file_picker_item_row, null);
            ViewHolder holder = new ViewHolder();
            holder.attachmentName = (TextView) row.findViewById(R.id.AttachmentName);
            holder.attachmentSize = (TextView) row.findViewById(R.id.AttachmentStatus);
            holder.attachmentIcon = (ImageView) row.findViewById(R.id.imgAttachmentIcon);
            holder.checkBox = (CheckBox) row.findViewById(R.id.fileSelectChkBox);

            // Registered once per row view. It reads the item from the checkbox tag rather than
            // capturing ai, which would be stale once the row is reused.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    final FileChoiceItem selectedItem = (FileChoiceItem) buttonView.getTag();
                    if (isChecked)
                    {
                        selectedItems.put(selectedItem.mPath, selectedItem.mPath);
                    }
                    else
                    {
                        selectedItems.remove(selectedItem.mPath);
                    }

                }
            });

            row.setTag(holder);

            // Like the checkbox listener, it reads holder.item, which each bind refreshes, so a
            // click selects the item currently shown.
            row.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(final View v)
                {
                    final ViewHolder vh = (ViewHolder) v.getTag();

                    mParentView.onRowSelected(vh.item);
                }
            });


        }
        final ViewHolder holder = (ViewHolder) row.getTag();
        holder.item = ai;
        // The tag must be set before setChecked, because setChecked can fire the listener above,
        // which would otherwise add or remove the previous item's path.
        holder.checkBox.setTag(ai);
        holder.checkBox.setChecked(ai.mPath != null && selectedItems.containsKey(ai.mPath));
        holder.attachmentName.setText(ai.mDisplayName);
        // Folders show neither size nor checkbox and never get a thumbnail task.
        if (ai.isFolder)
        {
        	 holder.attachmentSize.setVisibility(View.GONE);
        	 holder.checkBox.setVisibility(View.GONE);
         }
         else
         {
        	 holder.checkBox.setVisibility(View.VISIBLE);
	         holder.attachmentSize.setVisibility(View.VISIBLE);
	         holder.attachmentSize.setText(FileType.formatFileSize(ai.mLength));
         }

        // A cancelled AsyncTask does not run onPostExecute, so the old task cannot put its
        // thumbnail into this reused row.
        if ((holder.updateTask != null) && (!holder.updateTask.isCancelled()))
        {
            holder.updateTask.cancel(true);
        }

        try
        {
        	//set default icon first.
        	if (ai.mIconResource != -1)
        		holder.attachmentIcon.setImageResource(ai.mIconResource); 
        }
        catch (Exception ex1)
        {
        
        }

        if ((ai != null) && (!ai.isFolder))
        {
            if (ai.mPath != null)
                cachedBitmap = mImageCache.get(ai.mPath);
            if (cachedBitmap != null)
            {
                //this ensures when reusing a view we don't show the old photo.
                holder.attachmentIcon.setImageBitmap(cachedBitmap);
            }
            else
            {
                //load the image from the source
            	final ImageView attachmentIcon = holder.attachmentIcon;
            	
                // Decodes with a power-of-two sample size, then crops the centre to a square of
                // PHOTO_IMAGE_SIZE.
                holder.updateTask = new AsyncTask<Void, Void, Bitmap>()
                {
                    @Override
                    public Bitmap doInBackground(final Void... params)
                    {
                        Bitmap bitmap = null;

                        if (!isCancelled())
                        {
                            //get image from source.
                            Bitmap b = null;
                            try
                            {
                                File fl = new File(ai.mPath);
                                if ((fl != null) && (fl.exists()))
                                {
                                	BitmapFactory.Options opts = new BitmapFactory.Options();
                                	opts.inJustDecodeBounds = true;
                                	BitmapFactory.decodeFile(fl.getAbsolutePath(), opts);
                                	int sample = 1;
                                	// Doubles the sample while both sides divided by twice the
                                	// sample still reach the target. Example: target 96 and a 1000
                                	// by 800 image: 500/400, 250/200 and 125/100 pass, 62 fails,
                                	// so the sample is 8 and about 125 by 100 is decoded. The
                                	// PHOTO_IMAGE_SIZE > 0 check stops endless doubling when the
                                	// size is zero.
                                	while (PHOTO_IMAGE_SIZE > 0 && opts.outWidth / (sample * 2) >= PHOTO_IMAGE_SIZE && opts.outHeight / (sample * 2) >= PHOTO_IMAGE_SIZE)
                                		sample *= 2;
                                	opts.inJustDecodeBounds = false;
                                	opts.inSampleSize = sample;
                                	b = BitmapFactory.decodeFile(fl.getAbsolutePath(), opts);
                                }
                            }
                            catch(Exception ex)
                            {
                            	ex.printStackTrace();
                            }
                            catch(OutOfMemoryError oom)
                            {
                            	// OutOfMemoryError is an Error and not an Exception, so it needs
                            	// its own catch. The row then keeps its default icon.
                            	oom.printStackTrace();
                            }
                            
                            
                            if (b != null)
                            {
                                bitmap = ThumbnailUtils.extractThumbnail(b, PHOTO_IMAGE_SIZE, PHOTO_IMAGE_SIZE);
                            }

                        }
                        return bitmap;
                    }

                    @Override
                    public void onPostExecute(final Bitmap result)
                    {
                        super.onPostExecute(result);
                        // Only non-null thumbnails are cached, so a failed decode is tried again
                        // the next time the row is bound.
                        if (result != null)
                        {
                            if (ai.mPath != null)
                                mImageCache.put(ai.mPath, result);

                            attachmentIcon.setImageBitmap(result);
                        }
                    }
                };
                
                
                holder.updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return row;
    }


    /**
     * Per-row state kept in the row's tag: item feeds the click listener, and updateTask lets the
     * next bind cancel a pending load.
     */
    class ViewHolder
    {
        public TextView attachmentName;
        public TextView attachmentSize;
        public ImageView attachmentIcon;

        public FileChoiceItem item;
        public AsyncTask<Void, Void, Bitmap> updateTask;

        public CheckBox checkBox;

    }



}
