/*
 * Fills each row of a conversation list from a cursor, reading fixed column positions for the
 * summary, sender, time and status fields. The summary and sender are decrypted through
 * SecurityConfig. The sender address is then looked up as a contact, whose stored photo replaces
 * the blank-person placeholder. The row is laid out as received (photo on the left) or sent (photo
 * on the right), and the remaining columns set text weight, colour and the attachment, flag,
 * importance and reply/forward icons. The cursor must supply at least fourteen columns in the
 * positions read here.
 */
package com.fennolix.nitroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.servicemanager.BaseServiceProvider;

public class ConversationResponseAdapter extends SimpleCursorAdapter 
{

	/**
	 * Passes everything to SimpleCursorAdapter; bindView below fills the row itself by column
	 * position rather than through the from/to mapping.
	 */
	public ConversationResponseAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
	
	}
	

	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		
        LinearLayout llBlock = (LinearLayout)view.findViewById(R.id.layConvBlock);
		LinearLayout llPhotoBlockLeft = (LinearLayout)view.findViewById(R.id.layPhotoBlockLeft);
		LinearLayout llPhotoBlockRight = (LinearLayout)view.findViewById(R.id.layPhotoBlockRight);
		TextView tvSummary = (TextView)view.findViewById(R.id.txtConvSummary);
	    TextView tvTime = (TextView)view.findViewById(R.id.txtConvTime);
	    TextView tvFrom = (TextView)view.findViewById(R.id.txtConvFrom);
	    ImageView ivFrom =  (ImageView)view.findViewById(R.id.imgPhotoIn);
	    ImageView ivTo =  (ImageView)view.findViewById(R.id.imgPhotoOut);
	    ImageView ivClip = (ImageView) view.findViewById(R.id.imgEmailPaperClipLeft);
		ImageView ivImp = (ImageView) view.findViewById(R.id.imgEmailImportanceLeft);
		ImageView ivFlag = (ImageView) view.findViewById(R.id.imgEmailFlagLeft);
	    ImageView ivType = (ImageView) view.findViewById(R.id.imgEmailType);

		
	    // Column 7 is the seen flag (0 means unread, shown bold further down) and column 5 is the
	    // sent flag (0 means an incoming message).
	    int isseen = cursor.getInt(7);
	    int issent = cursor.getInt(5);
		
	    String Summary = cursor.getString(2);
	    String from = cursor.getString(3);

	    // Both values come out of the cursor encrypted, so they are decrypted before parsing or
	    // display.
	    Summary = SecurityConfig.decrypt(Summary);
        from = SecurityConfig.decrypt(from);
	    
        // Placeholder photo, kept whenever no contact photo is found or the lookup below fails.
        Bitmap bm =  BitmapFactory.decodeResource(MainApp.Instance.getResources(), R.drawable.ic_action_blankperson);

        try
        {
        	// Addressee splits the sender string: its Name becomes the displayed sender and its
        	// Email is the key for the contact lookup. Any exception in this block is swallowed,
        	// so the row keeps the placeholder bitmap and the sender text keeps whatever value it
        	// had reached.
        	Addressee ad = new Addressee(from,null);
        	
	        from = ad.Name;
	 
            SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
        	Contact ct = Contact.getContactForEmail(db, ad.Email);
        	if(ct!=null)
        	{
        		if (ct.Photo!=null)
        		{
        		// The stored photo bytes are decoded and passed through
        		// ContactPhotoHelper.resizePhoto before display.
        		bm = BitmapFactory.decodeByteArray(ct.Photo, 0, ct.Photo.length);
        		bm = ContactPhotoHelper.resizePhoto(bm);
        		}
        	}
        }
        catch(Exception pe)
        {
        	
        }

	        	
	    
        //Replace spaces with non-breaking spaces.
	    Summary = Summary.replace(" ", "\u00A0");
	    
    	tvSummary.setText(Summary);
	    // Column 4 holds a long timestamp, formatted by ViewEmail.getDateStringShort.
	    tvTime.setText(ViewEmail.getDateStringShort(cursor.getLong(4)));
	    tvFrom.setText(from);
	    
	    //move the pic to left or right
	    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) llBlock.getLayoutParams();
	    
	    // Incoming rows get a right margin of 30 and use the left photo block, and sent rows
	    // mirror this. Both branches set both margins and both images, so a recycled row never
	    // keeps the other side's margin or a previous row's bitmap.
	    if(issent==0)
	    {
	    	llp.rightMargin=30;
	    	llp.leftMargin=0;

	    	ivFrom.setImageBitmap(bm);
	    	ivTo.setImageBitmap(null);
	    	llPhotoBlockLeft.setVisibility(View.VISIBLE);
	    	llPhotoBlockRight.setVisibility(View.GONE);
	    	tvSummary.setGravity(Gravity.FILL);

	    }
	    else
	    {
	    	llp.rightMargin=0;
	    	llp.leftMargin=30;
	    
	    	ivTo.setImageBitmap(bm);
	    	ivFrom.setImageBitmap(null);
	    	
	    	tvSummary.setGravity(Gravity.FILL);

	    	llPhotoBlockLeft.setVisibility(View.GONE);
	    	llPhotoBlockRight.setVisibility(View.VISIBLE);
			// For sent rows the attachment, importance and flag icon references switch to the
			// right-hand block, so the code below updates the icons on the visible side.
			ivClip = (ImageView) view.findViewById(R.id.imgEmailPaperClipRight);
			ivImp = (ImageView) view.findViewById(R.id.imgEmailImportanceRight);
			ivFlag = (ImageView) view.findViewById(R.id.imgEmailFlagRight);

	    }
	    
	    if (isseen==0) 
		 {
			//BOLD
			tvSummary.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		 }
		 else
		 {
			//NORMAL
			tvSummary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		 }
		
		// Column 8 is treated as an attachment count: any value above zero shows the paper clip.
		int atts = cursor.getInt(8);
		if (atts>0)
		{
			ivClip.setVisibility(View.VISIBLE);
		}
		else
		{
		    ivClip.setVisibility(View.GONE);
		}

		
		//Set the flag accordingly
		int flag = cursor.getInt(9);
		// Column 9: a value of 2 shows the active flag, 1 shows the completed-task icon, and
		// anything else hides the flag.
		if (flag==2)
		{
			//Active
			ivFlag.setImageResource(R.drawable.z_flagged);
			ivFlag.setVisibility(View.VISIBLE);
		}
		else if (flag==1)
		{
			//completed
			ivFlag.setImageResource(R.drawable.z_task_complete);
			ivFlag.setVisibility(View.VISIBLE);
		}
		else
		{
			ivFlag.setVisibility(View.GONE);
		}
		
		
		//set importance
		int imp = cursor.getInt(10);
		// Column 10: a value of 1 hides the icon, 0 shows the low-priority icon, and any other
		// value (for example 2) shows the high-importance icon.
		if (imp!=1)
		{
			ivImp.setVisibility(View.VISIBLE);
			
			if(imp==0)
			{
				//low
				ivImp.setImageResource(R.drawable.priority_low);	
			}
			else
			{
				//high
				ivImp.setImageResource(R.drawable.z_importance_high);
			}
			
		}
		else
		{
			ivImp.setVisibility(View.GONE);
		}

		//set colour
		int iColor = cursor.getInt(11);
		// Column 11 is used directly as a packed colour int; 0 falls back to gray.
		if (iColor!=0)
		{
			tvSummary.setTextColor(iColor);
		}
		else
		{
			tvSummary.setTextColor(Color.GRAY);
		}

		// Columns 13 and 12 are the forwarded and replied flags. The icon starts hidden, and the
		// reply check runs last, so when both are non-zero the reply icon wins.
		int isForwarded =cursor.getInt(13);
		int isReplied =cursor.getInt(12);
		
		//Show whether the message type
		ivType.setVisibility(View.GONE);
		if (isForwarded!=0)
		{
			ivType.setVisibility(View.VISIBLE);
			ivType.setImageResource(R.drawable.z_forward);
		}
		
		if (isReplied!=0)
		{
			ivType.setVisibility(View.VISIBLE);
			ivType.setImageResource(R.drawable.z_reply);
		}
		
		
    }

}
