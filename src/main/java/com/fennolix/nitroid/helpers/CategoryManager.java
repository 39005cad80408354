/*
 * Keeps two static caches of categories, one keyed by ID and one by trimmed name. Lookups fill
 * both caches from the database on first use. Every loadCategories call rebuilds both. The other
 * helpers read comma-separated ID strings such as ",3,,5,". Most of them use the first non-empty
 * ID as the primary category. Most of them also swallow errors and return null, "" or false.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class CategoryManager {
	/**
	 * Null until loadCategories runs; clearCategories sets both tables back to null to force a
	 * reload.
	 */
	public static Hashtable<Integer,CategoryInfo> mCategoryLookup=null;
	public static Hashtable<String,CategoryInfo> mCategoryLookupByName=null;
	
	/**
	 * Returns the ID of an existing category with that name, or creates one. Returns null if the
	 * category still can't be found after saving.
	 */
	public static Integer addCategory(String cat) {
		CategoryInfo ci=getCategory(cat);
		if (ci == null) {
			ci = addCategoryToDB(cat);
		}
		return (ci == null) ? null : new Integer(ci._id);
	}
	
	/**
	 * ",3,5,".split(",") gives ["","3","5"]; the loop skips the empty first entry and takes the
	 * color of category 3. Any exception, including a bad number, yields null.
	 */
	public static Integer getCategoryColor(String scat) {
		
		Integer bResult = null;

		try {
			
			if (scat != null) {
				String[] scats = scat.split(",");
				if (scats != null && scats.length > 0) {
					
					int i=0;

					while (StoopidHelpers.isNullOrEmpty(scats[i]) && i < scats.length)
					{
						i++;
					}
						if (i < scats.length) {
						
						CategoryInfo ci = getCategory(Integer.parseInt(scats[i]));
						if (ci != null)
							bResult = new Integer(ci.CatColor);
					}
				}
			}
		} catch (Exception e) {}
		return bResult;
	}

	/**
	 * Same first-ID rule as getCategoryColor, but returns the category name.
	 */
	public static String getPrimaryCategory(String scat) {
		
		String bResult = null;

		try {
			
			if (scat != null) {
				String[] scats = scat.split(",");
				if (scats != null && scats.length > 0) {
					
					int i=0;

					while (StoopidHelpers.isNullOrEmpty(scats[i]) && i < scats.length)
					{
						i++;
					}
						if (i < scats.length) {
						
						CategoryInfo ci = getCategory(Integer.parseInt(scats[i]));
						if (ci != null)
							bResult = ci.CatName;
					}
				}
			}
		} catch (Exception e) {}
		return bResult;
	}

	
	/**
	 * Same first-ID rule, returning the category's gradient.
	 */
	public static Drawable getCategoryDrawable(String scat)
	{		
		Drawable bResult = null;

		try {
			
			if (scat != null) {
				String[] scats = scat.split(",");
				if (scats != null && scats.length > 0) {
					
					int i=0;

					while (StoopidHelpers.isNullOrEmpty(scats[i]) && i < scats.length)
					{
						i++;
					}
						if (i < scats.length) {
						
						CategoryInfo ci = getCategory(Integer.parseInt(scats[i]));
						if (ci != null)
							bResult = ci.getGradient();
					}
				}
			}
		} catch (Exception e) {}
		return bResult;
	}

	/**
	 * Appends categories to the given list until it holds three, counting entries it already had.
	 * Unknown or unparsable IDs are skipped. An empty catIds string returns the list unchanged,
	 * even if that list is null.
	 */
	public static ArrayList<CategoryInfo> getTop3Categories(String catIds, ArrayList<CategoryInfo> categories)
	{
		if(catIds == null || catIds.trim().length() <= 0)
			return categories;
		
		String[] scats = catIds.split(",");
		if(scats == null || scats.length <= 0)
			return categories;
		
		final int MAX_CATEGORY_COUNT = 3;
		if(categories == null)
			categories = new ArrayList<CategoryInfo>();
		
		for(String catid : scats)
		{
			if(catid == null || catid.trim().length() <= 0)
				continue;
			
			try 
			{
				CategoryInfo cat = CategoryManager.getCategory(Integer.parseInt(catid.trim()));
				if(cat == null)
					continue;
				
				if(categories.size() == MAX_CATEGORY_COUNT)
					break;
				
				categories.add(cat);
			}
			catch(Exception ex)
			{
				// skip ids that cannot be parsed
			}
		}
		
		return categories;
	}

	/**
	 * Names are keyed trimmed, so " Work " finds "Work".
	 */
	public static CategoryInfo getCategory(String cat) {
		if (mCategoryLookupByName == null)
			loadCategories();
		if (mCategoryLookupByName == null) return null;
		
		return mCategoryLookupByName.get(cat != null ? cat.trim() : cat);
	}
	public static CategoryInfo getCategory(int cat) {
		if (mCategoryLookup == null)
			loadCategories();
		if (mCategoryLookup == null) return null;
		return mCategoryLookup.get(cat);
	}
	public static void clearCategories() {
		mCategoryLookup = null;
		mCategoryLookupByName = null;
	}
	public static boolean categoriesLoaded() {
		return (mCategoryLookup != null);
	}
	/**
	 * Inserts after the last entry whose name compares less than or equal with compareTo, which is
	 * case-sensitive. Example: ["Blue","Red"] plus "Green" inserts at index 1.
	 */
	public static void AddSorted(ArrayList<CategoryInfo> cats, CategoryInfo cat)
	{
		int i = 0;
		for (int c=0; c < cats.size(); c++) {
			CategoryInfo ci = cats.get(c);
			if (ci.CatName.compareTo(cat.CatName) > 0)
				break;
			i = c+1;
		}
		cats.add(i,cat);
	}

	/**
	 * Replaces both tables before querying, so a missing database or a failed load leaves them
	 * empty rather than null. A row that fails to insert is skipped.
	 */
	public static ArrayList<CategoryInfo> loadCategories() {
		ArrayList<CategoryInfo> cats = new ArrayList<CategoryInfo>();

		mCategoryLookup = new Hashtable<Integer,CategoryInfo>();
		mCategoryLookupByName = new Hashtable<String, CategoryInfo>();
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		if (db != null) {
			try {
				String error = "";
				CategoryInfo ci = new CategoryInfo();

				ArrayList<DBBase> cis = ci.loadWhere(db, false, null,"1=1", null, null, null,"CatName ASC", null, error);

				if (cis != null && cis.size() >= 1) {
					for (int i=0; i < cis.size(); i++) {
						CategoryInfo ci1 = (CategoryInfo)cis.get(i);
						
						try {
							mCategoryLookup.put(new Integer(ci1._id),ci1);
							mCategoryLookupByName.put(ci1.CatName != null ? ci1.CatName.trim() : ci1.CatName,ci1);
							AddSorted(cats,ci1);
						} catch (Exception e) {
							
						}
					}
				} 
			} catch (Exception e) {
				
			}
		}

		return cats;
	}

	
	/**
	 * Colors are given to new categories in turn by addCategoryToDB.
	 */
	protected static int[] CatColors = {
		Color.argb(255, 152, 14, 14)
		,Color.argb(255, 167, 54,  0)
		,Color.argb(255, 148, 17, 95)
		,Color.argb(255, 88,  6, 86)
		,Color.argb(255, 27, 20, 100)
		,Color.argb(255, 10, 97, 107)
		,Color.argb(255,  0, 84, 166)
		,Color.argb(255, 93, 173, 3)
		,Color.argb(255, 255, 180, 0)
	};
	
	private static CategoryInfo addCategoryToDB(String cat) {
		String error = "";
		CategoryInfo ci = new CategoryInfo();
		// mCategoryLookup is already loaded by addCategory's getCategory call. With 10 existing
		// categories, 10 % 9 picks the second color.
		int mod6 = mCategoryLookup.size() % CatColors.length;
		ci.CatColor = CatColors[mod6];
		ci.CatName = cat;
		SQLiteDatabase db =BaseServiceProvider.getDatabase(MainApp.Instance, false);
		if (db != null) {
			try {
				ci.save(db,error);
			} catch (Exception e) {
				
			}
		}
		CategoryManager.loadCategories();
		return getCategory(cat);
	}

	/**
	 * Reloads from the database on every call and returns the names sorted, or null when there are
	 * none.
	 */
	public static String[] getCategoryNames() {
		ArrayList<CategoryInfo> CatList = CategoryManager.loadCategories();
		if (CatList == null || CatList.size() == 0) return null;

		String[] catNames = new String[CatList.size()];
		for (int i=0; i < CatList.size(); i++) {
			catNames[i] = CatList.get(i).CatName;
		}
		return catNames;
	}

	/**
	 * Turns ",3,5," into the names of categories 3 and 5 joined by a comma, and drops IDs with no
	 * known category.
	 */
	public static String getCategoryString(String catIDs) {
		
		String scat = "";
		if (!StoopidHelpers.isNullOrEmpty(catIDs))
		{
			String[] ids = catIDs.split(",");
			
			for (int i=0; i < ids.length; i++) {
				if (StoopidHelpers.isNullOrEmpty(ids[i])) continue;
				CategoryInfo ci = CategoryManager.getCategory(Integer.parseInt(ids[i]));
				if (ci != null) {
					if (scat.length() > 0) scat += ",";
					scat += ci.CatName;
				}
			}
		}
		return scat;

	}
	/**
	 * Deletes category links whose target object no longer exists, for each of the four object
	 * types. Then it deletes category definitions that no longer have any link, and reloads the
	 * caches.
	 */
	public static void cleanupCategories(Context ctx)
	{
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(ctx, "Exchange Mail");
		try {
			SQLiteDatabase db = bsp.getDatabase();
			Category cat = new Category();
			cat.doQuery(db,"delete from ND_CategoryData where ObjectType='1' and ObjectID not in (select " +
					"EventID from ND_Event)", null);
			cat.doQuery(db,"delete from ND_CategoryData where ObjectType='2' and ObjectID not in (select " +
							"ContactID from ND_Contact)", null);
			cat.doQuery(db,"delete from ND_CategoryData where ObjectType='5' and ObjectID not in (select " +
				"NoteID from ND_NoteData)", null);
			cat.doQuery(db,"delete from ND_CategoryData where ObjectType='3' and ObjectID not in (select " +
					"TaskID from ND_TaskData)", null);
			
			CategoryInfo cid = new CategoryInfo();
			String err ="";
			cid.doQuery(db,"delete from ND_CategoryInfoData where _id not in (select distinct "
					+ "catid from ND_CategoryData)",err);
			CategoryManager.loadCategories();
 		} catch (Exception e) {
 			
 		}
		
	}

    /**
     * True when cat has no IDs. False when CatList is empty. Otherwise true only if every ID in
     * cat appears in CatList, so cat ",3,5," matches ",5,,3,".
     */
    public static boolean  CategoriesArePresentInList(String cat,
            String CatList)
    {
    	boolean bResult = false;  
    	if (cat == null || cat.length() == 0) 
    		bResult = true;
    	else {
    		if (CatList == null || CatList.length() == 0) 
        		bResult = false;

    		else    	
		    	try {
		    		
		    		String[] scats = cat.split(",");
					if (scats != null && scats.length > 0) {
						
		    		for (String s : scats)
		    		{
		    			if (StoopidHelpers.isNullOrEmpty(s)) continue;
		    			// Wrapping the ID in commas stops "3" from matching inside ",13,".
		    			String sOneCat = "," + s + ","; 
		    			if (CatList.contains(sOneCat))
		    				continue;
		    			else return bResult;
		    		}
					}
					bResult = true;
		    	} catch (Exception e) {}
    	}
     	
    	return bResult;
	}

}
