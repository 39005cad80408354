/*
 * Static UI utilities: status-bar text, dialogs, rate-limited toasts, a context-menu filter, and
 * theme selection from the "Exchange Mail" account's background name. The theme path runs
 * initTheme, then updateBackground, then setBackground, which maps the name to a style and calls
 * setTheme, and on Nook devices also installs a menu-item inflater factory. getCurrentTheme and
 * isCurrentThemeDefault read the same name without touching an activity, so their name lists must
 * stay in step with setBackground. The getThemed helpers resolve theme attributes against a
 * context, and the setThemed wrappers apply them to views, swallowing every failure so a view
 * keeps its current look.
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

public class UIHelpers 
{
	/**
	 * Forwards both lines to the static StatusBarUpdater.setStatus; the UIUpdater argument plays
	 * no part in the result.
	 */
	public static void UpdateUI(StatusBarUpdater UIUpdater, String line1, String line2)
	{
		StatusBarUpdater.setStatus(line1, line2);
	}

    public static void hideSoftKeyboard(View view, Context ctx)
    {
    	InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// The token comes from the view's application window, so any view attached to that window
    	// works; flags 0 requests no special hide behaviour.
    	imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
	
	public static void showMessage(String title, String Message, Context ctx)
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
		
		bldr.setTitle(title);
		bldr.setMessage(Message);
		// A null listener means the OK button only dismisses the dialog.
		bldr.setPositiveButton(R.string.ok, null);
		
		bldr.show();
	}	

	public static void showCompletionTime(String status)
	{
		Date dt = new Date();
		// Uses MainApp.Instance rather than a passed context, so it can be called from code with
		// no context; the second line is the localized at_ string, a space, then the current time
		// in locale format.
		StatusBarUpdater.setStatus(status, MainApp.Instance.getString(R.string.at_) + " " +  dt.toLocaleString());
	}
	
	public static void showToast(Context ctx, String msg)
	{
		showToast(ctx, Toast.LENGTH_SHORT, msg);
	}
	
	public static void showToast(Context ctx, int length, String msg)
	{
		Toast tst = Toast.makeText(ctx, msg, length);
		tst.show();
	}
	
	/**
	 * Time of the last toast actually shown, shared by every caller of showToastAfterTimeout; it
	 * is not synchronized.
	 */
	protected static Date mLastToast = null;
	public static void showToastAfterTimeout(Context ctx, String msg)
	{
		Date now = new Date();
		// The gap must be strictly over 3000 ms: a toast at 0 ms is shown, one at 2000 ms is
		// dropped, one at 3500 ms is shown, and one at 6500 ms is dropped because 6500 - 3500 is
		// exactly 3000. Dropped calls do not move the timestamp.
		if (mLastToast == null || (now.getTime() - mLastToast.getTime()) > 3000)
		{
			showToast(ctx, msg);
			mLastToast = now;
		}
	}
	
	public static View.OnCreateContextMenuListener suppressPasteHandler = new View.OnCreateContextMenuListener() {
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	      
	      // Ids are collected first and removed in a second pass, because removing during the
	      // indexed loop would shift later items down and skip some of them.
	      ArrayList<Integer> itms = new ArrayList<Integer>();
	      for(int i = 0; i < menu.size(); i++)
	      {
	          MenuItem mi = menu.getItem(i);
              
	          // Keeps only items whose lowercased title contains "input"; every other item,
	          // whatever its action, is removed.
	          if(!mi.getTitle().toString().toLowerCase().contains("input"))
	          {
	              itms.add(mi.getItemId());
	          }
	      }
	      
	      for(Integer i : itms)
	      {
	          menu.removeItem(i);
	      }
	    }
	};

	public static void updateBackground(AccountParameters ap, Activity act, boolean bForceBasic)
	{
		// "Default" matches none of the named branches in setBackground, so it falls through to
		// the Kindle check and then to Theme_Symantec.
		String bgName = "Default";
		if (bForceBasic == false)
		{
			if (ap != null && StoopidHelpers.isNullOrEmpty(ap.BackgroundName) == false)
				bgName = ap.BackgroundName;
		}
		
		setBackground(act, bgName);
	}
	
	public static boolean isCurrentThemeDefault()
	{
		boolean isDefault = true;
		
		try
		{
			// A null account makes the next line throw, and the catch then reports the default
			// theme.
			AccountParameters ap = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
			String backgroundName = ap.BackgroundName;
			
			if (StoopidHelpers.isNullOrEmpty(backgroundName) == false)
			{
				// Only these six names, compared case-insensitively, count as non-default; any
				// other or empty name returns true.
				if (backgroundName.equalsIgnoreCase("Dark") || 
					backgroundName.equalsIgnoreCase("Black") ||
					backgroundName.equalsIgnoreCase ("Blue")||
					backgroundName.equalsIgnoreCase("Wood") ||
					backgroundName.equalsIgnoreCase ("Colorifik") ||
					backgroundName.equalsIgnoreCase("Tame"))
					isDefault = false;
			}	
		}
		catch(Exception ex)
		{
			//does't matter, default theme
		}
		
		return isDefault;
	}
	
	public static int getCurrentTheme()
	{
		int themeId = R.style.Theme_Symantec;
		
		try
		{
			// Every branch below reassigns themeId and the catch sets Theme_Symantec, so this
			// value is never what the method returns.
			themeId = R.style.Theme_Wood;
			AccountParameters ap = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
			String backgroundName = ap.BackgroundName;
			
			if (StoopidHelpers.isNullOrEmpty(backgroundName))
				backgroundName = "Default";
			
			if (backgroundName.equalsIgnoreCase("Dark"))
				themeId = R.style.Theme_Dark;

			else if(backgroundName.equalsIgnoreCase("Black"))
				themeId = R.style.Theme_Black;
	
			else if(backgroundName.equalsIgnoreCase ("Blue"))
				themeId = R.style.Theme_Blue;
	
			else if(backgroundName.equalsIgnoreCase ("Wood"))
				themeId = R.style.Theme_Wood;
			
			else if(backgroundName.equalsIgnoreCase ("Colorifik"))
				themeId = R.style.Theme_Colorifik;
			
			else if(backgroundName.equalsIgnoreCase ("Tame"))
				themeId = R.style.Theme_Tame;
			
			else if(StoopidHelpers.isKindle())
			{
				// On Kindle, unknown or empty names get the Wood theme instead of Theme_Symantec,
				// matching setBackground.
				themeId = R.style.Theme_Wood;						
			}
			else
				themeId = R.style.Theme_Symantec;	
		}
		catch(Exception ex)
		{
			//does't matter, default theme
			themeId = R.style.Theme_Symantec;
		}
		
		return themeId;
	}

	private static void setMenuBackground(Activity act){

		// LayoutInflater accepts a factory only once, so one already set is left in place.
		if (act.getLayoutInflater().getFactory() == null) {


			act.getLayoutInflater().setFactory(new LayoutInflater.Factory() {

				@Override
				public View onCreateView(String name, Context arg1, AttributeSet attrs) {
					// Only the internal menu item view is built here; returning null for every
					// other name lets the inflater create the view its usual way.
					if (name.startsWith("com.android.internal.view.menu.ListMenuItemView")) {
						try { // Create the menu item view via reflection
							Class<?> cls = Class.forName(name);
							Constructor<?> cons = cls.getConstructor(new Class[] {Context.class, AttributeSet.class, int.class});
							// Passes the activity rather than the inflater's context, and 0 as the
							// style argument; if reflection fails, the null below again hands
							// creation back to the inflater.
							Object obj = cons.newInstance(new Object[] {act, attrs, 0});
							return (View) obj;
						} catch (Exception e) {
						}
					}
					return null;
				}
			});
		}
	}

	/**
	 * setTheme affects only views inflated afterwards, so callers should reach this before the
	 * activity sets its content view.
	 */
	private static void setBackground(Activity act, String backgroundName)
	{
		if (backgroundName.equalsIgnoreCase("Dark"))
			act.setTheme(R.style.Theme_Dark);

		else if(backgroundName.equalsIgnoreCase("Black"))
			act.setTheme(R.style.Theme_Black);

		else if(backgroundName.equalsIgnoreCase ("Blue"))
			act.setTheme(R.style.Theme_Blue);

		else if(backgroundName.equalsIgnoreCase ("Wood"))
			act.setTheme(R.style.Theme_Wood);
		
		else if(backgroundName.equalsIgnoreCase ("Colorifik"))
			act.setTheme(R.style.Theme_Colorifik);
		
		else if(backgroundName.equalsIgnoreCase ("Tame"))
			act.setTheme(R.style.Theme_Tame);
		
		else if(StoopidHelpers.isKindle())
		{
			act.setTheme(R.style.Theme_Wood);						
		}
		else
			act.setTheme(R.style.Theme_Symantec);	

		if(StoopidHelpers.isNook())
		{
			setMenuBackground(act);
		}
	}
	
	public static void initTheme(Activity act, boolean bForceBasic)
	{
		try
		{
			// If the lookup or theming throws, the activity keeps whatever theme it already had.
			AccountParameters ap = BaseServiceProvider.getAccountInfo(act, "Exchange Mail");
			updateBackground(ap, act, bForceBasic);
		}
		catch(Exception ex)
		{
			//does't matter
		}
	}

	public static int getThemedColor(Context ctx, int id, int defaultValue){
	    try{
	        Resources.Theme theme = ctx.getTheme();
	        if(theme != null){
	            TypedValue typedValue = new TypedValue();
	            // resolveRefs is true, so references are followed to their final value before the
	            // type is checked.
	            if( theme.resolveAttribute(id, typedValue, true) == true){
	                Resources resources = ctx.getResources();
	                int resourceId = typedValue.resourceId;

	                // Inline colour types carry the ARGB value in data; a value still typed as a
	                // reference holds a resource id in data; anything else is loaded by the
	                // resource id it came from.
	                if ((typedValue.type == TypedValue.TYPE_INT_COLOR_ARGB8) 
	                		|| (typedValue.type == TypedValue.TYPE_INT_COLOR_ARGB4) || (typedValue.type == TypedValue.TYPE_INT_COLOR_RGB8)
	                		|| (typedValue.type == TypedValue.TYPE_INT_COLOR_RGB4))
	                    defaultValue = typedValue.data;
	                else if (typedValue.type == TypedValue.TYPE_REFERENCE)
	                    defaultValue = resources.getColor(typedValue.data );
	                else
	                    defaultValue = resources.getColor(resourceId);
	            }
	        }
	    }
	    catch(Resources.NotFoundException e){
	    }
	    // On NotFoundException or an unresolved attribute, the caller's default is returned
	    // unchanged.
	    return defaultValue;
	}

	public static int getThemedResource(Context ctx, int id, int defaultID){
	    try{
	        Resources.Theme theme = ctx.getTheme();
	        if(theme != null){
	            TypedValue typedValue = new TypedValue();
	            if( theme.resolveAttribute(id, typedValue, true) == true){
	                int resourceId = typedValue.resourceId;
	                // A value given inline has no resource id (0), so the default id is kept.
	                if (resourceId > 0)
	                	defaultID = resourceId;
	            }
	        }
	    }
	    catch(Resources.NotFoundException e){
	    }
	    
	    return defaultID;
	}
	
	public static void setThemedTextColor(Context parentAct, View parentView, int id, int clr, int defaultColor)
	{
		try
		{
			// A missing view, or one that is not a TextView, throws here and is silently ignored.
			TextView tv = (TextView) SubViewCache.findAndCacheView(parentView, id);
			tv.setTextColor(getThemedColor(parentAct, clr, defaultColor));
		}
		catch(Exception ex){}
	}
	
	public static void setThemedSYMRobotoTextColor(Context parentAct, TextView view, int clr, int defaultColor)
	{
		try
		{
			if (view != null) 
				view.setTextColor(getThemedColor(parentAct, clr, defaultColor));
		}
		catch(Exception ex){}
	}

	public static void setThemedViewBackgroundColor(Context parentAct, View view, int clr, int defaultColor)
	{
		try{
			if (view != null)
				view.setBackgroundColor(getThemedColor(parentAct, clr, defaultColor));
		}
		catch(Exception ex){}
	}

	public static void setThemedViewBackground(Context parentAct, View view, int clr, int defaultID)
	{
		try{
			if (view != null)
				view.setBackgroundResource(getThemedResource(parentAct, clr, defaultID));
		}
		catch(Exception ex){}
	}
}
