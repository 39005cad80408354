/*
 * Shows a bitmap handed over through MainApp in a circular crop view and hands the cropped result
 * back the same way. onResume loads the input image each time the activity comes forward. The save
 * toolbar button stores the crop with MainApp.setCroppedImage and finishes with RESULT_OK, while
 * the up arrow or a load failure finishes with RESULT_CANCELED. The result intent carries no
 * image, so the caller must read the cropped bitmap from MainApp.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.sym.contact.helper.SYMCropImageView;

import java.util.ArrayList;

/** Activity to perform cropping */
public class CropPhoto extends BaseActivity
{
	private SYMCropImageView mCropView;
	
	@Override
	 public void onCreate(Bundle SavedInstanceState) 
	 {
		 super.onCreate(SavedInstanceState);
		 
		 StoopidHelpers.setContentViewWithCatch(this, R.layout.cropphoto);
		 
         mActivityToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActivityToolbar);
        
 		getSupportActionBar().setHomeAsUpIndicator(R.drawable.appb_backarrow);
 		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		 
		 // The drawable ids double as action identifiers: onActionBarItemClicked matches the
		 // clicked view's tag against these same ids.
		 ArrayList<Integer> buttonIds = new ArrayList<Integer>();
		 buttonIds.add(R.drawable.appb_rotate);
		 buttonIds.add(R.drawable.appb_save);
		 setupToolBarActions(buttonIds);
		 
		 
		 mCropView = (SYMCropImageView) findViewById(R.id.cropImgView);
		 		 
	 }


	@Override
	protected void onActionBarItemClicked(View v) 
	{
		if (v != null)
		{
			Object obj = v.getTag();
			// A view whose tag is not an Integer, or is an Integer matching neither id, is
			// ignored.
			if (obj instanceof Integer) 
			{
				int iTag = ((Integer)obj).intValue();
				switch(iTag)
				{
					case R.drawable.appb_rotate:
					{
						mCropView.rotateImage(SYMCropImageView.RotateDegrees.ROTATE_90D);
					}
					return;
					case R.drawable.appb_save:
					{
						MainApp.setCroppedImage(mCropView.getCroppedBitmap());
						
						// The launching intent is returned unchanged as the result intent.
						Intent intent = getIntent();

						// Activity finished ok, return the data
						setResult(RESULT_OK, intent);

						finish();

					}
					return;
				}
			}
		}		
	}
	
	 @Override
	  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	    // A long press on Back jumps to NitroidMain with CLEAR_TOP and NO_HISTORY, then still
	    // passes the event to the superclass.
	    switch ( keyCode ) {
	      case KeyEvent.KEYCODE_BACK:
	        // Go to the home activity
	        Intent toHome = new Intent();
	        toHome.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY|
	          Intent.FLAG_ACTIVITY_CLEAR_TOP );
	        toHome.setClassName( getApplicationContext(),
	          NitroidMain.class.getName() );
	        this.startActivity( toHome );
	        break;
	    }

	    return super.onKeyLongPress( keyCode, event );
	  }

	@Override
	public void onStart() 
	{			
		super.onStart();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		    // Home is handled only when the superclass did not consume the item, and the method
		    // reports every item as handled.
		    if (!super.onOptionsItemSelected(item)) {
		      switch (item.getItemId()) {
		        case android.R.id.home:
		        	 setResult(RESULT_CANCELED, null);
		        	finish();
		        break;
		      }
		    }
		    
		    return true;
		    

		  }
	 
	 @Override
		public void onResume() 
		{
		 super.onResume();
		 try
		 {
		 // An exception while fetching or showing the image cancels the activity, so the caller
		 // gets RESULT_CANCELED instead of an empty crop screen.
		 Bitmap inImg =  MainApp.getImageInToCrop();
		 
		 mCropView.setImageBitmap(inImg);
		
		 mCropView.setCropMode(SYMCropImageView.CropMode.CIRCLE);
		 mCropView.setHandleShowMode(SYMCropImageView.ShowMode.SHOW_ALWAYS);
		 }
		 catch(Exception e)
		 {
			 setResult(RESULT_CANCELED);
			 finish();
			 return;
		 }
		}
	
	
}
