package com.fennolix.libraries.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennolix.data.appobjects.Blob;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Database helper for the BLOB database
 *
 */
public class BlobDBHelper extends SQLiteOpenHelper {

	public final static int MAX_CONTACTS = 20;
	public final static int MAX_RESULTS = 100;

	/**
	 * Maps each thread's open connection to "name:id". This lets clearDatabaseSettings close every
	 * thread's connection and cleanupDatabases log the owner.
	 */
	protected static Hashtable<SQLiteDatabase,String> threadDBMap = new Hashtable<SQLiteDatabase,String>();
	
    /**
     * Each thread holds its own connection and helper, and getDatabase fills them lazily.
     */
    protected static ThreadLocal<SQLiteDatabase> threadDB = new ThreadLocal<SQLiteDatabase>();
    
    protected static ThreadLocal<BlobDBHelper> dbHelper = new ThreadLocal<BlobDBHelper>();

    public static boolean SearchRunning = false;

	public BlobDBHelper(Context context, String dbPath, SQLiteDatabase.CursorFactory factory,
			int VersionCode) {
		super(context, dbPath, factory, VersionCode);
	}


	/**
     * Get the actual SQLite database.
     * @return Database instance
     */
	public static SQLiteDatabase getDatabase()
	{
		synchronized (Blob.mBlobLock) {
			// Are we still connected?
			SQLiteDatabase db = null;
			try {
				// The thread's connection is reused while it is open. A closed one is dropped from
				// both the slot and the map before reopening.
				if (threadDB != null && threadDB.get() != null) {
					
					db = (SQLiteDatabase)threadDB.get();
					if (db.isOpen()) {
						return db;
					} else {
						threadDB.remove();
						threadDBMap.remove(db);
					}
				}
				
					// it is closed or null
				if(dbHelper.get() != null)
				{
					//ensure that it is also closed
					dbHelper.get().close();
				}
				else
				{
					dbHelper.set(new BlobDBHelper(MainApp.Instance, DBHelpers.getDBPathBLOB(), null, MainApp.getVersionCode()));
				}
				
				// The same helper reopens after close(), and onCreate runs here when the file has
				// no tables yet.
				db = dbHelper.get().getWritableDatabase();
				threadDB.set(db);
				threadDBMap.put(db, Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
			} catch (Exception e) {
				// Any failure returns null rather than throwing.
				return null;
			}
			return db;
		}
	}

	
	/**
	 * Create a helper for a fresh compaction database, deleting any old one first
	 * 
	 * @return the helper, or null on error
	 */
	public static BlobDBHelper getCompactDatabaseHelper()
	{
		synchronized (Blob.mBlobLock) {
				try
				{
					// A leftover file is deleted so onCreate builds fresh tables when the helper
					// first opens it.
					File newFileMaybe = new  File(DBHelpers.getDBPathBLOBCompact());
					if(newFileMaybe.exists())
					{
						newFileMaybe.delete();
					}
					BlobDBHelper tmpHelper = new BlobDBHelper(MainApp.Instance, DBHelpers.getDBPathBLOBCompact(), null, MainApp.getVersionCode());
					return tmpHelper;
				}
				catch(Exception ex)
				{
					return null;
				}
		}
	}

	/**
	 * Close/dispose the database.
	 */
	public static void cleanupDatabases() {
		synchronized (Blob.mBlobLock) {
			if (threadDB.get() != null) {

				String dbName = null;
				try {
					dbName = threadDBMap.get(threadDB.get());
					threadDBMap.remove(threadDB.get());
				} catch (Exception ex2) {
				}

				// Only a connection registered in the map is closed, but the thread slot is
				// cleared either way.
				if (dbName != null) {
					CallLogger.Log("Closing BLOB database for thread :"
							+ dbName);

					try {
						threadDB.get().close();
					} catch (Exception ex3) {
						CallLogger
								.Log("Exception closing BLOB database for thread :"
										+ ex3.getMessage());
					}
				}

				threadDB.remove();
			}

			// The helper is dropped too, so the next getDatabase builds a new one.
			if (dbHelper.get() != null) {
				dbHelper.get().close();
				dbHelper.remove();
			}
		}
	}

	public static void clearDatabaseSettings() {
		synchronized (Blob.mBlobLock) {
			try {
				// Closes connections opened by any thread. The new ThreadLocals below leave every
				// thread with an empty slot, so each reopens on its next getDatabase.
				Enumeration<SQLiteDatabase> dbs = threadDBMap.keys();
				while (dbs.hasMoreElements()) {
					SQLiteDatabase db = (SQLiteDatabase) dbs.nextElement();
					if (db != null) {
						try {
							if (db.isOpen()) {
								db.close();
							}
						} catch (Exception ex2) {
						}
					}
				}
			} catch (Exception ex) {
			}

			try {
				threadDB = new ThreadLocal<SQLiteDatabase>();
				threadDBMap = new Hashtable<SQLiteDatabase, String>();
				dbHelper = new ThreadLocal<BlobDBHelper>();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 
	 * @param db
	 */
	private static void createTables(SQLiteDatabase db)
	{
		String sql = Blob.getCreationScript();
		Blob mb = new Blob();
		
		DBHelpers.runQuery(db, sql);

		// create the full text search table for faster searching
		String ftsSQL = "CREATE VIRTUAL TABLE " + mb.getTableName() + "_FTS USING FTS3(StringBlob TEXT, SearchFields TEXT)";
		DBHelpers.runQuery(db, ftsSQL);
	}

	
	/**
	 * re-create all indexes
	 */
	private static void reCreateIndexes(SQLiteDatabase db)
	{
		try 
		{
			Blob mb = new Blob();
		    // create the index
			DBHelpers.runQuery(db, "drop index IF EXISTS NDX_BLOB_ID");
		    String sql="create index NDX_BLOB_ID ON " + mb.getTableName() + "(ObjectID)";
		    DBHelpers.runQuery(db, sql);

			// create the sort index
			DBHelpers.runQuery(db, "drop index IF EXISTS NDX_SORT_KEY");
		    sql="create index NDX_SORT_KEY ON " + mb.getTableName() + "(SortColumn)";
		    DBHelpers.runQuery(db, sql);
		}
		catch(Exception ex)
		{
		}
	}
	
	public static void clearData()
	{
		synchronized (Blob.mBlobLock) {
			try {
				// Are we still connected?
				SQLiteDatabase db = null;
		
				db = getDatabase();
		
				try {
					// wipe out the table
					db.beginTransaction();
		
					// The FTS table is dropped before the main table.
					String beforeDelete = Blob.tableNameFTS();
					db.execSQL("DROP TABLE " + beforeDelete);
		
					beforeDelete = Blob.tableName();
					db.execSQL("DROP TABLE " + beforeDelete);

				} catch (Exception ex) {
					CallLogger.Log("Error performing search", ex);
				} finally {
					try {
						// The transaction commits even after a failed drop, and tables and indexes
						// are rebuilt either way.
						db.setTransactionSuccessful();
					} catch (Exception ex2) {
					}
					db.endTransaction();
					createTables(db);
					reCreateIndexes(db);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * reaps unused entries on the database
	 */
	public static synchronized void cleanupUnusedBLOBS(boolean force) {
		CallLogger.Log("Starting BLOB database cleanup :");
		try {
			if (BaseActivity.isOKForBackground() || force) {
				Date start = new Date();

				Blob b = new Blob();
				ArrayList<DBBase> loadedObjectsCol = null;
				// Works in batches of MAX_RESULTS rows with a null ObjectID until a load comes
				// back empty. For example, 250 unused rows load as 100, 100, 50, then an empty
				// batch ends the loop.
				do {
					synchronized (Blob.mBlobLock) {
						loadedObjectsCol = b.loadWhere(getDatabase(), false,
								null, "ObjectID IS NULL", null, null, null,
								null, "" + MAX_RESULTS, null);
					}

					if (loadedObjectsCol == null || loadedObjectsCol.size() == 0) {
						break;
					}
					
					CallLogger.Log("Deleting :" + loadedObjectsCol.size()
								+ " blobs.");
					
					for (DBBase objectBase : loadedObjectsCol) {
						Blob b2 = (Blob)objectBase;
						//Thread hint
						Thread.yield();
						// Each row gets its own short transaction under the lock, so other blob
						// work can run between rows.
						synchronized (Blob.mBlobLock) {
							// Lock the object FOR our transaction
							SQLiteDatabase db = getDatabase();
							try {
								// wipe out the table
								db.beginTransaction();
	
								// The FTS row and the data row share a rowid, so both go by the
								// same id.
								String DeleteSql = "DELETE FROM " + Blob.tableNameFTS() + " WHERE rowid =" + b2._id;
								DBHelpers.runQuery(db, DeleteSql);
	
								DeleteSql = "DELETE FROM " + Blob.tableName() + " WHERE rowid =" + b2._id;
								DBHelpers.runQuery(db, DeleteSql);
	
								if (BaseActivity.isOKForBackground() || force) {
									//nothing
								} else {
									// get out and get as much as possible later
									CallLogger.Log("ABORTING cleanup BLOBS, screen activity detected");
									// The finally block still commits this row's deletes on
									// return. Rows left over are picked up by a later run.
									return;
								}
							} catch (Exception ex) {
							} finally {
								try {
									db.setTransactionSuccessful();
								} catch (Exception ex2) {
								}
								db.endTransaction();
							}
						}
					}
				} while (loadedObjectsCol != null && loadedObjectsCol.size() > 0);
	
				Date end = new Date();
				CallLogger.Log("Time to cleanup BLOBS (ms):" + (end.getTime() - start.getTime()));
			} else {
				CallLogger.Log("ABORTING cleanup BLOBS, screen activity detected");
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Get a count of unused BLOBs
	 * 
	 * @return the number of unused BLOBs, or -1 on error
	 */
	public static synchronized int getUnusedBLOBCount() {
		// create an object and do a count
		int count = -1;
		try {
			Blob blob = new Blob();
			synchronized (Blob.mBlobLock) {
				count = blob.doScalarQuery(getDatabase(), "count(*)",
						"ObjectID IS NULL", null, null);
			}
		} catch (Exception e) {
		}
		// -1 means the count failed, which is distinct from 0.
		return count;
	}

	/**
	 * Get a count ALL BLOBs
	 * 
	 * @return the number of BLOBs, or -1 on error
	 */
	public static int getTotalBLOBCount() {
		// create an object and do a count
		int count = -1;
		try {
			Blob blob = new Blob();
			synchronized (Blob.mBlobLock) {
				count = blob.doScalarQuery(getDatabase(), "count(*)", "1=1",
						null, null);
			}
		} catch (Exception e) {
		}
		return count;
	}


	/**
	 * Copies all BLOBs into a fresh database file and swaps it in for the current one
	 */
	public static void compactDatabase()
	{
		//first cleanup BLOBS
		cleanupUnusedBLOBS(true);

		synchronized (Blob.mBlobLock) {
			try {
				// Are we still connected?
				SQLiteDatabase BLOBdb = getDatabase();

				CallLogger.Log(true,"Starting Compaction, Size was : " + new File(BLOBdb.getPath()).length());

				BlobDBHelper tmpBlobHelper = null;
				tmpBlobHelper = getCompactDatabaseHelper();

				SQLiteDatabase tmpDatabase = tmpBlobHelper.getWritableDatabase();
				
				Blob blob = new Blob();
				String blobQuerySql = "select _id, ObjectID, ObjectType, Length, StringBlob, BinaryBlob, SortColumn from " + blob.getTableName();
				Cursor blobCursor = BLOBdb.rawQuery(blobQuerySql, null);
				if(blobCursor != null && blobCursor.moveToFirst())
				{
					do
					{						
						if(blob.loadFromRow(blobCursor))
						{
							//Snag the binary data for the blob too
							blob.loadBlob(BLOBdb);

							// The old file's row id is cleared before the row is written to the
							// new file.
							blob._id = 0;
							
							//NOT a full save
							blob.save(tmpDatabase, null);							
							
							CallLogger.Log("Saving record:" + blob.ObjectID);
						}
						else
						{
							CallLogger.Log("Failed to load record:" + blob.ObjectID);
						}

					}while(blobCursor.moveToNext());
				}
				
				// The path is taken while the database is still open, for the size log after
				// closing.
				File tmpDBFile = new File(tmpDatabase.getPath());
				
				//close all cursors
				blobCursor.close();	
				
				//close all databases
				tmpDatabase.close();
								
				//close all helpers
				tmpBlobHelper.close();					
				
				//cleanup our tables
				cleanupDatabases();
				clearDatabaseSettings();
				
				CallLogger.Log(true,"Compacted Database Size is : " + tmpDBFile.length());
				
				//swap out the files
				File originalFile = new  File(DBHelpers.getDBPathBLOB());
				File compactFile = new  File(DBHelpers.getDBPathBLOBCompact());				
				File aFileToDelete = new  File(DBHelpers.getDBPathBLOB() + ".pre");

				//try to swap out all the files
				CallLogger.Log(true,"Deleting temp blob file");
				// The swap is original to ".pre", then compact to original, then ".pre" deleted.
				// If the second rename fails, ".pre" is renamed back so the main path still holds
				// the old data. If the first rename fails, nothing is swapped and the compact file
				// stays until the next compaction deletes it.
				try{aFileToDelete.delete();}catch(Exception ex){}

				CallLogger.Log(true,"renaming blob to temp");
				if(originalFile.renameTo(aFileToDelete))
				{
					CallLogger.Log(true,"renaming compacted blob to main blob");
					if(compactFile.renameTo(originalFile))
					{
						CallLogger.Log(true,"deleting temp blob, success");
						try{aFileToDelete.delete();}catch(Exception ex){}
					}
					else
					{
						CallLogger.Log(true,"reverting temp blob");
						aFileToDelete.renameTo(originalFile);
					}
				}
				
				CallLogger.Log(true,"Compacted Database Size is : " + (new File(DBHelpers.getDBPathBLOB())).length());
				
				CallLogger.Log(true,"Completed Compact steps on the BLOBS database");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Delete a blob
	 * 
	 * @param objectID
	 */
	public static void deleteBlob(String objectID)
	{
		synchronized (Blob.mBlobLock) {
			SQLiteDatabase db = getDatabase();
			try {
				Blob.deleteBlob(db, objectID);
			} catch (Exception ex) {
				CallLogger.Log("Error deleting blobs", ex);
			}
		}
	}
	/**
	 * Delete all blobs that have this list of identifiers
	 * 
	 * @param objectIDs
	 */
	public static void deleteBlobs(ArrayList<String> objectIDs)
	{
		// Lock the object FOR our transaction
		SQLiteDatabase db = getDatabase();
		try {
			Blob.deleteBlobs(db, objectIDs);
		} catch (Exception ex) {
			CallLogger.Log("Error deleting blobs", ex);
		}
	}
	
	/**
	 * Detach all blobs of a type, marking them unused
	 * 
	 * @param objectType
	 */
	public static void deleteBlobsForType(int objectType)
	{
		synchronized (Blob.mBlobLock) {
			// Lock the object FOR our transaction
			SQLiteDatabase db = getDatabase();
			try {
				db.beginTransaction();
				// remove blob reference
				String updateSQL = "UPDATE " + Blob.tableName() + " set ObjectID=NULL, ObjectType=0 WHERE ObjectType=" + objectType;
				db.execSQL(updateSQL);
			} catch (Exception ex) {
				CallLogger.Log("Error performing search", ex);
			} finally {
				try {
					db.setTransactionSuccessful();
				} catch (Exception ex2) {
				}
				db.endTransaction();
			}
		}
	}

	/**
	 * Save the full blob, or delete it when there is nothing to store
	 * 
	 * @param objectID
	 * @param objectType
	 * @param stringBody
	 * @param secondarySearch
	 * @param sortColumn
	 * @return
	 */
	public static boolean writeBlob(String objectID, int objectType, String stringBody, String secondarySearch, String sortColumn)
	{
		synchronized (Blob.mBlobLock) {
			// Lock the object FOR our transaction
			SQLiteDatabase db = getDatabase();
			boolean retval = false;
			try
			{
				Blob newBlob = null;
				// When body and search text are both null or empty, the row is deleted instead,
				// and that counts as success.
				if((stringBody == null || stringBody.length() == 0)&& (secondarySearch == null ||secondarySearch.length() == 0))
				{
					Blob.deleteBlob(db, objectID);

					//deleting counts as being ok
					retval = true;
				}
				else
				{
					newBlob = Blob.getLiteBlobForID(db, objectID);
			    
				    // An existing row keeps its ObjectID and ObjectType. Only a new row takes
				    // objectType.
				    if(newBlob != null)
				    {
				    	newBlob.StringBlob = stringBody;
				    	newBlob.SearchFields = secondarySearch;
				    	newBlob.SortColumn = sortColumn;
				    }
				    else
				    {
				    	//need an object
					    newBlob = new Blob();
					    // Marks the blob as not yet stored.
					    newBlob._id = -1;
					    newBlob.StringBlob = stringBody;
					    newBlob.SearchFields = secondarySearch;
					    newBlob.SortColumn = sortColumn;
					    newBlob.ObjectID = objectID;
					    newBlob.ObjectType = objectType;
				    }
				    retval = newBlob.save(db, null);
				}
			}
			catch(Exception ex)
			{
			}
			// False when save fails or an exception is thrown.
			return retval;
		}
	}

	/**
	 * Exclude invalid IDs from the blob list and memory cache
	 * 
	 * @param blobsFound
	 * @param tableName
	 * @param ObjectIDColumn
	 */
	public static void ExcludeInvalidIDs(ArrayList<ObjectRef> blobsFound, String tableName, String ObjectIDColumn)
	{
		try
		{
			synchronized (DBBase.mLock) {
				// Lock the object FOR our transaction
				SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, true);
		
				//List of IN values
				String selectSQL = "select " + ObjectIDColumn + " from " + tableName + " where " + ObjectIDColumn + " in (";
		
				Hashtable<String,ObjectRef> refEntries = new Hashtable<String,ObjectRef>();
				for(int loop = 0; loop < blobsFound.size(); loop ++)
				{
					ObjectRef blob = blobsFound.get(loop);
					// escape quotes inside the SQL literal
					selectSQL += "'" + String.valueOf(blob.ObjectID).replace("'", "''")  + "'" +",";
		
					// A null ObjectID makes Hashtable.put throw. The outer catch swallows it and
					// blobsFound stays unchanged. With duplicate IDs only the last ref per ID is
					// kept, so only that one can be removed.
					refEntries.put(blob.ObjectID, blob);
				}
		
				//remove trailing comma
				if(selectSQL.endsWith(","))
				{
					selectSQL = selectSQL.substring(0, selectSQL.length() - 1);
				}
		
				Cursor loadedMessagesResultCursor = db.rawQuery(selectSQL + ")", null);
				
				// Check first for null
				if(loadedMessagesResultCursor != null && loadedMessagesResultCursor.moveToFirst())
				{
					//remove all IDs we asked for
					do
					{
						// IDs found in the table are kept. Whatever remains in refEntries is
						// absent and gets removed from blobsFound.
						refEntries.remove(loadedMessagesResultCursor.getString(0));
					} while(loadedMessagesResultCursor.moveToNext());
				}
				
				//close cursor
				loadedMessagesResultCursor.close();
				
				//purge old elements
				Enumeration<String> keys = refEntries.keys();
				while(keys.hasMoreElements())
				{
					//removes item from memory
					blobsFound.remove(refEntries.get(keys.nextElement()));
				}
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	public static void cancelSearch()
	{
		SearchRunning = false;
	}

	/**
	 * Search for and embed all results in ObjectREF items
	 * 
	 * @param freeformTerm
	 * @param objectType
	 * @param limit
	 * @return
	 */
	public static ArrayList<ObjectRef> searchFor(String freeformTerm, int objectType, int limit)
	{
		return searchFor(freeformTerm, objectType, limit, true);
	}
	
	public static ArrayList<ObjectRef> searchFor(String freeformTerm, int objectType, int limit, boolean excludeInvalid)
	{
		ArrayList<ObjectRef> retval = new ArrayList<ObjectRef>();

		// A null term throws here. Terms under 3 characters after trimming give an empty list, but
		// the untrimmed term is what gets searched.
		if(freeformTerm.trim().length() < 3)
		{
			//must be at least 3 characters to search
			return retval;
		}
		
		// Lowercased to match the lowercased text compared in the slow scan.
		freeformTerm = freeformTerm.toLowerCase();

		Date start = new Date();

		//lock the object in case it is being updated at the same time
		synchronized (Blob.mBlobLock) {
			// Lock the object FOR our transaction
			SQLiteDatabase db = BlobDBHelper.getDatabase();
	
			try
			{	
				// cancelSearch clears this flag, and only the slow scan polls it. The finally
				// block clears it again.
				SearchRunning = true;
				//There is a FAST method and a slow method available.
				//The slow method is used if encryption is required. The fast 
				//method will not help, because it does not understand our encryption
				db.beginTransaction();
				
				// The FTS index cannot match encrypted text, so encrypted data is scanned row by
				// row. Type 3 always takes the FTS path.
				if(PolicyManager.polDeviceEncryptionRequired() && objectType != 3)
				{
					doSlowSearch(freeformTerm, objectType, limit, retval, db);
				}
				else
				{
					doFastSearch(freeformTerm, objectType, limit, retval, db);
				}
			} catch (Exception ex) {
				CallLogger.Log("Error performing search", ex);
			} finally {
				SearchRunning = false;
				try {
					db.setTransactionSuccessful();
				} catch (Exception ex2) {
				}
				db.endTransaction();
			}
		}
		
		// now purge out old entries
		String module = null;
		DBBase objectBase = null;
		// Maps the type to the owning table and its id column. Other types skip exclusion.
		switch(objectType)
		{
			case 1:
				objectBase = new MailMessage();
				module = "MessageID";
				break;
			case 2:
				objectBase = new Event();
				module = "EventID";
				break;
			case 3:
				objectBase = new Contact();				
				module = "ContactID";
				break;
			case 4:
				objectBase = new Task();				
				module = "TaskID";
				break;
			case 5:
				objectBase = new Note();				
				module = "NoteID";
				break;
		}
		
		//purge invalid IDs
		if(excludeInvalid && objectBase != null && retval.size() > 0)
		{			
			ExcludeInvalidIDs(retval, objectBase.getTableName(), module);
		}

		Date end = new Date();
		CallLogger.Log("Time to SEARCH (ms):" + (end.getTime() - start.getTime()));
		
		return retval;
	}

	/**
	 * Search function for finding things quickly
	 * 
	 * @param freeformTerm
	 * @param objectType
	 * @param limit
	 * @param retval
	 * @param db
	 */
	private static void doFastSearch(final String freeformTerm, int objectType, int limit, ArrayList<ObjectRef> retval, SQLiteDatabase db) {
		// do a search where the object type matches, returning ONLY the object info
		Cursor cursor = null;
		try
		{
			String queryForData = "SELECT ObjectID, ObjectType, SortColumn FROM " + Blob.tableName() + " dt, " + Blob.tableNameFTS() + " vt WHERE dt.rowid=vt.rowid AND (" + Blob.tableNameFTS() + " MATCH ?) AND dt.ObjectType=" + objectType + " ORDER BY dt.SortColumn ASC LIMIT " + limit;

			// The term is bound as a parameter with "*" appended for prefix matching. For example,
			// "meet" becomes "meet*" and matches "meeting". LIMIT and SortColumn order are applied
			// in SQL.
			cursor = db.rawQuery(queryForData, new String[] { freeformTerm + "*" });
			
			
			if(cursor == null || !cursor.moveToFirst())
			{
	   			return;
			}
		   		
			do
			{
				ObjectRef obj = new ObjectRef();
				obj.ObjectID = cursor.getString(0);
				obj.ObjectType = cursor.getInt(1);
				CallLogger.Log("Search Result sortcol:" + cursor.getString(2) + " oid:" + obj.ObjectID);
		   			
				retval.add(obj);
				
			} while(cursor.moveToNext());
			
		}
		catch(Exception ex)
		{
		}
        finally
        {
        	if(cursor != null)
        	{
	       		cursor.deactivate();
	    		cursor.close(); 
        	}
        }

	}
	
	/**
	 * Slow search methods. Loads ALL records and then tests them all. This is necessary only if encryption
	 * is enabled because then there is no full text search.
	 * 
	 * @param freeformTerm
	 * @param objectType
	 * @param limit
	 * @param retval
	 * @param db
	 */
	private static void doSlowSearch(final String freeformTerm, int objectType, int limit, ArrayList<ObjectRef> retval, SQLiteDatabase db) {
		// do a search where the object type matches, returning ONLY the object info
		Cursor cursor = null;
		try
		{			
			String queryForData = "SELECT ObjectID, ObjectType, SortColumn FROM " + Blob.tableName() + " dt WHERE dt.ObjectType=" + objectType + " ORDER BY dt.SortColumn ASC ";

			cursor = db.rawQuery(queryForData, null);
			if(cursor == null || !cursor.moveToFirst())
			{
	   			return;
			}
	
			//now crawl all of the records, decrypting each one and testing it for the string
	   		
			do
			{
				// Lets cancelSearch stop a long scan between rows.
				if(!SearchRunning)
				{
					return;
				}
				
				ObjectRef obj = new ObjectRef();
				obj.ObjectID = cursor.getString(0);
				obj.ObjectType = cursor.getInt(1);
		
				//now snag the blob and see if it has the string in it					
				String DecryptedSecondarySearchFields=null;					
				String DecryptedStringBlob=null;
				Blob b = Blob.getBlobForID(db, obj.ObjectID);
				
				if(b != null)
				{
					DecryptedStringBlob = SecurityConfig.decrypt(b.StringBlob);
					DecryptedSecondarySearchFields = SecurityConfig.decrypt(b.SearchFields);					
				}
		
				// Case-insensitive substring test over both decrypted fields.
				boolean found = (DecryptedSecondarySearchFields != null && DecryptedSecondarySearchFields.toLowerCase().contains(freeformTerm))
							 || (DecryptedStringBlob != null && DecryptedStringBlob.toLowerCase().contains(freeformTerm));
				
				if(found)
				{
					retval.add(obj);
				}
				
				// Stops as soon as limit matches are collected.
				if(retval.size() >= limit)
				{
					break;
				}
			} while(cursor.moveToNext());
			
		}
		catch(Exception ex)
		{
			CallLogger.Log("Exception searching ", ex);
		}
        finally
        {
        	if(cursor != null)
        	{
	       		cursor.deactivate();
	    		cursor.close(); 
        	}
        }

	}

	/**
	 * Get the blob for an object id
	 * 
	 * @param objectID
	 * @return
	 */
	public static String getBlobString(String objectID)
	{
		synchronized (Blob.mBlobLock) {
			// Lock the object FOR our transaction
			SQLiteDatabase db = getDatabase();
			try
			{
				Blob b = Blob.getBlobForID(db, objectID);
				if (b == null) {
					return null;
				} else {
					// Null when no row exists or on error.
					return b.StringBlob;
				}
			}
			catch(Exception ex)
			{
			}
			return null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create our database
		createTables(db);
		reCreateIndexes(db);
	}

	/**
	 * A version change leaves the schema as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//no upgrade steps
	}
}
