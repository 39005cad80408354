/*
 * Lists the profiles from DBProfile in a dialog; a tap on any but the current profile makes it
 * current and asks the main window, if one is open, to reload.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.helpers.ProfileList;

import java.util.ArrayList;

/**
 * Switches between the database profiles: the picked profile becomes current and the home screen
 * reloads from it.
 */
public class ProfileManager
{
	public static void pickProfile(Context ctx)
	{
		final ArrayList<DBProfile> profiles = DBProfile.getProfiles();
		// The cast means ctx must be an Activity.
		new AlertDialog.Builder(ctx)
				.setAdapter(new ProfileList((Activity) ctx, R.layout.profile_selector_row,
						R.id.ProfileName, profiles), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String id = profiles.get(which).mProfileID;
						// Choosing the profile already in use closes the dialog and changes
						// nothing.
						if (id.equals(DBProfile.getCurrentProfileID()))
							return;
						DBProfile.setCurrentProfile(id);
						if (NitroidMain.activeMainWnd != null)
							NitroidMain.activeMainWnd.onProfileChanged();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
