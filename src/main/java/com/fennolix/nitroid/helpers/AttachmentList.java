/*
 * Adapter that shows each AttachmentInfo as a row with its name, status text, progress bar and
 * icon. Whether the bar shows, and its progress, come from AttachmentManager by attachment ID. The
 * icon is a preview bitmap when previews are enabled and one exists; otherwise it is the
 * attachment's icon resource. Errors while filling the bar and icon are swallowed, so the row is
 * still returned with name and status.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolix.attachments.AttachmentManager;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.honey.nitroid.R;

import java.util.ArrayList;

public class AttachmentList extends ArrayAdapter<AttachmentInfo>	
{
	String mTempAttachmentId = null;
	boolean bPreviewImages = false;
	
	public AttachmentList(Context par, int parentViewID, int textViewResourceId,
			ArrayList<AttachmentInfo> attachments, boolean bPreview) {
		super(par, parentViewID, textViewResourceId, attachments);
		bPreviewImages = bPreview;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		AttachmentInfo ai = getItem(position);
		View row = convertView;
	    if(row == null)
	    {
	        row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.attachment_selector_row, null);
	    }
	    
	    TextView eml = (TextView)row.findViewById(R.id.AttachmentName);;
		eml.setText(ai.AttachmentName);
		TextView nm = (TextView)row.findViewById(R.id.AttachmentStatus);;
		// Concatenation turns a null status into the text "null" instead of throwing.
		nm.setText(""+ai.statusString);
		
		ProgressBar pb = (ProgressBar)row.findViewById(R.id.AttachmentProgress);
		try
		{
			pb.setVisibility(AttachmentManager.isDownloading(ai.AttachmentID) ? View.VISIBLE : View.GONE);
			AttachmentManager.updateProgressBar(ai.AttachmentID, pb, nm);
			
			ImageView img = (ImageView)row.findViewById(R.id.imgAttachmentIcon);
			Bitmap prev = null;
			if(bPreviewImages)
				prev = ai.getAttachmentPreview();
			
			if(prev != null)
				img.setImageBitmap(prev);
			else if(ai.IconResource != -1)
					img.setImageResource(ai.IconResource);
		}
		catch(Exception e){ }

	    
	return row;
	}

}
