/*
 * Lets a user give a contact a photo. A dialog offers a gallery pick or a camera capture, started
 * with startActivityForResult using request code 1012 for a pick and 1013 for a capture, so the
 * result returns to the calling activity or fragment and not to this class. The crop screen is
 * started with request code 1014 after the bitmap has been handed over through
 * MainApp.setImageInToCrop. resizeAndUsePhoto turns a bitmap into a JPEG whose Base64 form fits
 * the size limit, stores it with savePhoto, and returns a copy bounded by MAX_HEIGHT. The static
 * fields mCurrentUriPic and associatedActivity hold state that the capture and pick methods
 * overwrite or read.
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class ContactPhotoHelper
{

    /**
     * Public and static, so every media-store capture request overwrites it with the newly
     * inserted entry, and it can still be read after the camera returns. The Fragment-only
     * takeAndProcessPhoto never sets it.
     */
    public static Uri mCurrentUriPic = null;
    
	/**
	 * Pixel bound that the scaling methods apply to both height and width: a bitmap larger on
	 * either side is shrunk to fit a 256 by 256 box.
	 */
	public static final float MAX_HEIGHT = 256f;

    /**
     * cont must really be an Activity, because the file button casts it to start the picker. The
     * camera button resolves to the Context overload of takeAndProcessPhoto, which casts it as
     * well.
     */
    public static void setContactPhoto(final Context cont, final Contact contact)
    {
        AlertDialog.Builder bldr = new AlertDialog.Builder(cont);
        bldr.setTitle(R.string.set_photo);
        bldr.setMessage(R.string.select_where_you_want_to_get_the_photo_from_);
        bldr.setPositiveButton(R.string.file, new DialogInterface.OnClickListener()
		{
			
			// The picker result goes to the activity's onActivityResult with request code 1012.
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				 Intent pick = new Intent(Intent.ACTION_PICK);
	             pick.setType("image/*");
	             ((Activity)cont).startActivityForResult(pick, 1012);
			}
		});
       

        bldr.setNeutralButton(R.string.camera, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface paramDialogInterface, int paramInt)
            {
               takeAndProcessPhoto(cont, contact);
            }
        });

        // With a null listener, Cancel only dismisses the dialog.
        bldr.setNegativeButton(R.string.cancel, null);
        bldr.show();
    }
    
    /**
     * Both actions start from the fragment, so their results reach the fragment's
     * onActivityResult. The camera button resolves to the Fragment overload of
     * takeAndProcessPhoto, which does not use the media store.
     */
    public static void setContactPhoto(final Fragment baseFragment, final Contact contact)
    {
        AlertDialog.Builder bldr = new AlertDialog.Builder(baseFragment.getActivity());
        bldr.setTitle(R.string.set_photo);
        bldr.setMessage(R.string.select_where_you_want_to_get_the_photo_from_);
        bldr.setPositiveButton(R.string.file, new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface paramDialogInterface, int paramInt)
			{
				 Intent pick = new Intent(Intent.ACTION_PICK);
	             pick.setType("image/*");
	             baseFragment.startActivityForResult(pick, 1012);
			}
		});

        bldr.setNeutralButton(R.string.camera, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface paramDialogInterface, int paramInt)
            {
            	takeAndProcessPhoto(baseFragment, contact);
            }
        });
        bldr.setNegativeButton(R.string.cancel, null);
        bldr.show();
    }
    /**
     * Keeps the inserted entry's Uri in mCurrentUriPic and passes it both as EXTRA_OUTPUT and
     * under a custom extra key. Any failure to start the camera, including cont not being an
     * Activity, is swallowed, so the caller gets no signal.
     */
    protected static void takeAndProcessPhoto(Context cont, Contact ct)
    {
		// Insert a media store entry so the camera writes a full-size picture to it
		ContentValues values = new ContentValues();	
		values.put(MediaStore.Images.Media.TITLE, cont.getString(R.string.image)); 
		values.put(MediaStore.Images.Media.DESCRIPTION, cont.getString(R.string.image_capture_by_camera )); 
		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		// The resolver comes from MainApp.Instance rather than cont, so the insert does not depend
		// on cont being an Activity.
		mCurrentUriPic = MainApp.Instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 
		i.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentUriPic); 
		i.putExtra("windroid.extra.SELECTED_PATH", mCurrentUriPic); 
        try
        {
             ((Activity)cont).startActivityForResult(i, 1013);
        }
        catch(Exception ex)
        {
        			
        }
        
    }
    /**
     * Fallback for a fragment that has no activity. It must be set beforehand, otherwise those
     * paths dereference null. The request is then started from whatever fragment occupies
     * R.id.mainPane, so that fragment receives the result.
     */
    public static FragmentActivity associatedActivity = null;
    /**
     * Fragment version of the media-store capture. The title strings come from the fragment's
     * activity, or from associatedActivity when the fragment is detached.
     */
    public static void takeAndProcessPhotoFromUri(Fragment fragment, Contact ct)
    {
		// Insert a media store entry so the camera writes a full-size picture to it
		ContentValues values = new ContentValues();	
		if (fragment.getActivity() != null)
		{
			values.put(MediaStore.Images.Media.TITLE, fragment.getActivity().getString(R.string.image)); 
			values.put(MediaStore.Images.Media.DESCRIPTION, fragment.getActivity().getString(R.string.image_capture_by_camera )); 
			
		}
		else
		{
			values.put(MediaStore.Images.Media.TITLE, associatedActivity.getString(R.string.image)); 
			values.put(MediaStore.Images.Media.DESCRIPTION, associatedActivity.getString(R.string.image_capture_by_camera )); 

		}
		mCurrentUriPic = MainApp.Instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); 

		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		i.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentUriPic); 
        try
        {
        	if (fragment.getActivity() != null)
        		fragment.startActivityForResult(i, 1013);
        	else
        	{
        		Fragment fragment1 = (Fragment)associatedActivity.getSupportFragmentManager().findFragmentById(R.id.mainPane);
        		// If no fragment occupies mainPane, the request is dropped silently.
        		if (fragment1 != null)
        			fragment1.startActivityForResult(i, 1013);
        	}
        }
        catch(Exception ex)
        {
        			// The error only goes to standard output; the method returns normally either
        			// way.
        			System.out.print("The error is " + ex.getMessage());
        }
    }
    
    /**
     * Starts the camera without EXTRA_OUTPUT, so the camera app chooses how to return the picture
     * and mCurrentUriPic is left untouched. Routing and fallback match takeAndProcessPhotoFromUri,
     * but failures are swallowed with no output.
     */
    public static void takeAndProcessPhoto(final Fragment fragment, Contact ct)
    {
		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
        try
        {
        	if (fragment.getActivity() != null)
        		fragment.startActivityForResult(i, 1013);
        	else
        	{
        		Fragment fragment1 = (Fragment)associatedActivity.getSupportFragmentManager().findFragmentById(R.id.mainPane);
        		if (fragment1 != null)
        			fragment1.startActivityForResult(i, 1013);
        	}
        }
        catch(Exception ex)
        {
        			
        }
    }
    
    
    
    /**
     * Opens the gallery picker with request code 1012, falling back to the mainPane fragment of
     * associatedActivity when the fragment is detached. Any exception is swallowed.
     */
    public static void pickPhoto(final Fragment fragment)
    {

        try
        {

            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType("image/*");

            if (fragment.getActivity() != null)
        		fragment.startActivityForResult(pick, 1012);
        	else
        	{
        		Fragment fragment1 = (Fragment)associatedActivity.getSupportFragmentManager().findFragmentById(R.id.mainPane);
        		if (fragment1 != null)
        			fragment1.startActivityForResult(pick, 1012);
        	}
        	

        }
        catch (Exception ex)
        {
        	
        }
    }
    
	/**
	 * Decodes the image at uri with a sample size aimed at about 256 pixels, hands it to
	 * MainApp.setImageInToCrop, and starts the crop activity by its custom action with request
	 * code 1014. A decode failure is swallowed and the crop activity still starts; a null uri does
	 * nothing.
	 */
	public static void startCropPhoto(final Fragment fagment, Uri uri) 
	{
		if (uri != null)
		{
			
			Intent data = new Intent();
			data.setAction("windroid.CROP_PHOTO");
	            try
	            {
					Bitmap bmp = decodeUri(fagment.getActivity(), uri, 256);
		            
	            	MainApp.setImageInToCrop(bmp);
	            }
	            catch(Exception ex)
	            {
	            	
	            }
	            
	            fagment.startActivityForResult(data, 1014);
			
		}
	}
	
	
	/**
	 * Reads the image twice. The first pass, with inJustDecodeBounds, only fills in the
	 * dimensions; the second decodes pixels with a power-of-two inSampleSize. Each pass opens a
	 * new stream because the first one is consumed. An unreadable uri throws FileNotFoundException
	 * from openInputStream.
	 */
	public static Bitmap decodeUri(Context c, Uri uri, final int requiredSize) throws FileNotFoundException
	{

	    // Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(c.getContentResolver().openInputStream(uri), null, o);

	    int width_tmp = o.outWidth
	          , height_tmp = o.outHeight;
	      int scale = 1;

	      // Doubles the sample size while halving both sides still leaves each at least
	      // requiredSize. Example: 1000 by 800 with requiredSize 256 goes to 500 by 400 (scale 2),
	      // then stops because 250 is below 256, so the decoded result is about 500 by 400.
	      while(true)
	     {
	      if(width_tmp/2 < requiredSize || height_tmp/2 < requiredSize) {
	       break;
	      }
	      width_tmp /= 2;
	      height_tmp /= 2;
	      scale *= 2;
	     }

	    // Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
	   return BitmapFactory.decodeStream(c.getContentResolver().openInputStream(uri), null, o2);
	   
	}

	/**
	 * Same as the Uri version but takes a bitmap that is already decoded. A null bitmap does
	 * nothing.
	 */
	public static void startCropPhoto(Fragment fagment, Bitmap bmp)
	{
		if (bmp != null)
		{
			Intent data = new Intent();
			data.setAction("windroid.CROP_PHOTO");
            try
            {
            	MainApp.setImageInToCrop(bmp);
	            }
	            catch(Exception ex)
	            {
	            	
	            }
	            
	           fagment.startActivityForResult(data, 1014);
		}
	}
	
	/**
	 * Unlike the fragment versions there is no try block, so an exception from setImageInToCrop
	 * reaches the caller.
	 */
	public static void startCropPhoto(Activity act, Bitmap bmp)
	{
		if (bmp != null)
		{
			MainApp.setImageInToCrop(bmp);
			act.startActivityForResult(new Intent("windroid.CROP_PHOTO"), 1014);
		}
	}

	/**
	 * Returns a copy that fits within MAX_HEIGHT on both sides with the aspect ratio kept, or bm
	 * itself when it already fits. scale_x comes from the height and scale_y from the width.
	 * Example: 512 tall by 128 wide gives scale_x 0.5 and scale_y 1, so the result is 64 wide by
	 * 256 tall.
	 */
	public static Bitmap resizeImage(final Context ctx, Bitmap bm, final int new_x, final int new_y)
	{
		float scale_x = 1.0f;
		float scale_y = 1.0f;
		
		Bitmap bmp = bm;
		
		if (bmp.getHeight() > MAX_HEIGHT)
			scale_x = MAX_HEIGHT / bmp.getHeight();
		if (bmp.getWidth() > MAX_HEIGHT)
			scale_y = MAX_HEIGHT / bmp.getWidth();
		
		// Taking the smaller factor puts the longer side exactly on MAX_HEIGHT, before the int
		// truncation.
		float scale = Math.min(scale_x, scale_y);
		
		if (scale < 1.0f)
		{
			Bitmap bmpnew = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scale),(int)(bmp.getHeight() * scale), true);
        	if (bmpnew != null)
        		bmp = bmpnew;
		}
		
		return bmp;
	}
	
	/**
	 * Each pass compresses bmp as JPEG at quality 100. While the Base64 form exceeds 48128 bytes,
	 * bmp becomes the copy scaled in that pass, and later passes scale by 0.9. Example: a 1024 by
	 * 768 input gives scale 0.25, so pass 0 tests the full image and prepares 256 by 192; pass 1
	 * tests 256 by 192 and prepares 230 by 172. After eleven oversized passes, or for a null
	 * bitmap, it shows an error and returns null.
	 */
	public static Bitmap resizeAndUsePhoto(final Context ctx, final Contact contact, Bitmap bm)
	{
		Bitmap bmp = bm;
		
		if (bmp != null)
		{
			float scale_x = 1.0f;
			float scale_y = 1.0f;
			if (bmp.getHeight() > MAX_HEIGHT)
				scale_x = MAX_HEIGHT / bmp.getHeight();
			if (bmp.getWidth() > MAX_HEIGHT)
				scale_y = MAX_HEIGHT / bmp.getWidth();
			
			float scale = Math.min(scale_x, scale_y);
			
			int iteration = 0;
			while (iteration <= 10)
			{
				Bitmap scaledBmp = bmp;
								
				if (scale < 1.0f)
				{
					
					scaledBmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scale),(int)(bmp.getHeight() * scale), true);
		    			        	
		        	if (scaledBmp == null)
		        	{
		        		UIHelpers.showMessage(ctx.getString(R.string.error), ctx.getString(R.string.unable_to_get_the_scaled_image), ctx);
		        		return null;
		        	}
				}
				
				
	            
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos))
	            {
	            	try
	            	{
	            		baos.close();
	            	}
	            	catch(IOException ex)
	            	{}
	            	
	            	byte[] buff = baos.toByteArray();
	            	// The limit applies to the length of this Base64 text, not to the raw JPEG
	            	// bytes in buff.
	            	String base64 = Base64.encode(buff,false);
	            	
	            	if (base64.getBytes().length > 48128) //Try to keep the size < 47 KB
	            	{
	            		bmp = scaledBmp;
	            		scale = 0.9f;
	            		CallLogger.Log("Scaling down image some more, current size is " +  base64.getBytes().length + " factor :" + scale);
	            		iteration++;
	            	}
	            	else
	            	{
	            	
	            		CallLogger.Log("Saving image, current size is " +  base64.getBytes().length);
	            	
		            	if (contact != null)
		            	{
		            		savePhoto(ctx, contact, buff);
		            	}
		            	// The stored bytes are decoded back so the returned bitmap shows exactly
		            	// the JPEG that was saved, and resizePhoto then bounds it to MAX_HEIGHT.
		            	Bitmap bm2 = BitmapFactory.decodeByteArray(buff, 0, buff.length);
		            
		            	return resizePhoto(bm2);
	            	}
	            }
			}	
        	UIHelpers.showMessage(ctx.getString(R.string.error), ctx.getString(R.string.unable_to_get_the_scaled_image), ctx);
		}
		else
			UIHelpers.showMessage(ctx.getString(R.string.error), ctx.getString(R.string.unable_to_get_the_cropped_image), ctx);
		
		return null;
	}

	/**
	 * Writes the photo onto the shown contact and saves it. It then reloads that contact by _id
	 * and saves a second record carrying the same photo, with _id -1, a ContactID taken from the
	 * current time in milliseconds, and the previous ContactID and ContactChangeKey kept in the
	 * Original fields. Finally it starts a refresh through StartupReceiver. Any exception,
	 * including a null contact or a failed reload, is printed and not rethrown.
	 */
	public static void savePhoto(final Context ctx, final Contact shown, final byte[] byteArray) {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx,false);
		Contact contact = shown;
		
        try 
        {
        		String error = "";
        		contact.Photo = byteArray ;
        		contact.save(db, error);
        		
        		// Save a copy as a new record to be sent to the server on the next sync
        		contact = Contact.getContactForID(db, shown._id);
            	contact.Operation = 4;
            	contact._id = -1;
            	contact.OriginalContactID = contact.ContactID;
            	
            	contact.PhoneBookID = contact.PhoneBookID;
            	contact.OriginalContactChangeKey = contact.ContactChangeKey;
            	contact.ContactID = "" + Calendar.getInstance().getTime().getTime() ;
        		contact.Direction = 2;
        		contact.Status = 2;
        		contact.Photo = byteArray ;
        		contact.save(db, error);
        		
        		StartupReceiver.startRefreshing(ctx, null, true, false, false);
	        	
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
        
	}

	/**
	 * Bounds the bitmap to MAX_HEIGHT on both sides.
	 */
	public static Bitmap resizePhoto(Bitmap bm) {
		return resizePhoto(bm, MAX_HEIGHT, MAX_HEIGHT);
	}
	
	/**
	 * Scales down, never up, to fit inside max_width by max_height with the aspect ratio kept.
	 * Example: 600 wide by 300 tall in a 256 box gives a height factor of 0.853 and a width factor
	 * of 0.427, so the result is 256 by 128. A null bm makes getHeight throw; the exception is
	 * logged and null is returned.
	 */
	public static Bitmap resizePhoto(Bitmap bm, float max_width, float max_height) {
		float scale_x = 1.0f;
		float scale_y = 1.0f;
		
		Bitmap bmp = bm;
		
		try {
		
			if (bmp.getHeight() > max_height)
				scale_x = max_height / bmp.getHeight();
			if (bmp.getWidth() > max_width)
				scale_y = max_width / bmp.getWidth();
			
			float scale = Math.min(scale_x, scale_y);
			
			if (scale < 1.0f)
			{
				bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scale),(int)(bmp.getHeight() * scale), true);
			}
		} catch (Exception ex) {
			CallLogger.Log("Exception resizing bitmap", ex);
		}
		
		return bmp;
	}
	
}
