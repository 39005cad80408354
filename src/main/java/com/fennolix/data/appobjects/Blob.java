package com.fennolix.data.appobjects;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_BLOBData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Class BLOB.
 */
public class Blob extends ND_BLOBData {

	/** The BLOB lock. */
	public static final ReentrantLock	mBlobLock	= new ReentrantLock(true);

	/** The Search fields. */
	public String						SearchFields	= null;

	/**
	 * All Blob instances share one static fair lock. These methods synchronize on its monitor
	 * rather than calling lock(), so they only exclude other blocks synchronized on the same
	 * object.
	 */
	@Override
	public ReentrantLock getLock() {
		return mBlobLock;
	}

	/** {@inheritDoc} */
	@Override
	public DBBase newInstance() {
		return new Blob();
	}

	/**
	 * Table name.
	 *
	 * @return the string
	 */
	public static String tableName() {
		Blob blb = new Blob();
		return blb.getTableName();
	}

	public static String tableNameFTS() {
		Blob blb = new Blob();
		// The full-text table is named after the base table plus "_FTS".
		return blb.getTableName() + "_FTS";
	}

	/** {@inheritDoc} */
	@Override
	public boolean save(SQLiteDatabase db, String error) {
		// sanity..
		deleteBlob(db, ObjectID);

		// Any earlier row for this ObjectID is detached first. A new row is written only when
		// there is text or search fields. Errors are only logged, and the result is always true.
		if ((StringBlob != null && StringBlob.length() != 0)
				|| (SearchFields != null && SearchFields.length() != 0)) {
			synchronized (getLock()) {
				try {
					db.beginTransaction();
					String SortColVal = "";
					if (!StoopidHelpers.isNullOrEmpty(SortColumn))
						SortColVal = SortColumn;

					// objectid,objecttype,length,sortcolumn
					String qry = "INSERT INTO " + tableName
							+ " (ObjectID,ObjectType,Length,SortColumn) VALUES " + "(?,"
							+ ObjectType + "," + Length + ", ?)";

					// ObjectID and SortColumn are bound as parameters, while ObjectType and Length
					// go into the SQL as numbers. A null SortColumn is stored as "".
					DBHelpers.runQuery(db, qry, new Object[] {String.valueOf(ObjectID), SortColVal});

					// blob
					qry = "INSERT INTO " + tableNameFTS() + " (rowid, StringBlob, SearchFields) VALUES "
							+ "(last_insert_rowid()," + "?, ?)";

					// last_insert_rowid() makes the FTS rowid equal the base row's _id. It has to
					// follow the first insert on the same connection, and loadBlob depends on
					// this.
					DBHelpers.runQuery(db, qry, new Object[] {StringBlob, SearchFields});
				}
				catch (Exception e) {
					CallLogger.Log("Error saving blob " + e.getMessage());
				}
				finally {
					// The transaction is marked successful even if an insert threw, so any insert
					// that already ran is committed.
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}
		}

		return true;
	}

	/**
	 * Delete blob.
	 *
	 * @param db
	 *            the db
	 * @param objectID
	 *            the object id
	 */
	public static void deleteBlob(SQLiteDatabase db, String objectID) {

		synchronized (mBlobLock) {
			try {
				db.beginTransaction();

				// The row is not removed. Clearing ObjectID and ObjectType stops lookups by
				// ObjectID from finding it.
				String qry = "UPDATE " + tableName() + " set ObjectID=null, ObjectType=0 " + "WHERE ObjectID=?";

				DBHelpers.runQuery(db, qry, new Object[] {String.valueOf(objectID)});

			}
			finally {
				db.setTransactionSuccessful();
				db.endTransaction();
			}

		}
	}

	/**
	 * Delete blobs.
	 *
	 * @param db
	 *            the db
	 * @param strIDs
	 *            the str i ds
	 */
	public static void deleteBlobs(SQLiteDatabase db, ArrayList<String> strIDs) {
		// This empties the caller's list. IDs go 20 per statement, e.g. 45 IDs give batches of 20,
		// 20 and 5. A null list throws.
		ArrayList<String> batched = new ArrayList<String>();

		// break up into groups of 20.
		while (strIDs.size() > 0) {
			batched.clear();

			int i = 0;

			// delete 20 at a time
			while (i < 20 && strIDs.size() > 0) {
				batched.add(strIDs.get(0));
				i++;
				strIDs.remove(0);
			}

			if (batched.size() > 0)
				deleteBlobsBatched(db, batched);
		}

	}

	/**
	 * Delete blobs batched.
	 *
	 * @param db
	 *            the db
	 * @param strIDs
	 *            the str i ds
	 */
	public static void deleteBlobsBatched(SQLiteDatabase db, ArrayList<String> strIDs) {
		if (strIDs == null || strIDs.size() == 0)
			return;

		String oids = "";
		// There is one "?" per ID, e.g. three IDs give "?,?,?".
		Object[] args = new Object[strIDs.size()];
		for (int i = 0; i < strIDs.size(); i++) {
			if (oids.length() > 0)
				oids += ",";

			oids += "?";
			args[i] = String.valueOf(strIDs.get(i));
		}

		synchronized (mBlobLock) {
			try {
				db.beginTransaction();

				String qry = "UPDATE " + tableName() + " set ObjectID=NULL, ObjectType=0 " + "WHERE ObjectID in ("
						+ oids + ")";

				DBHelpers.runQuery(db, qry, args);
			}
			catch (Exception e) {
			}
			finally {
				db.setTransactionSuccessful();
				db.endTransaction();
			}

		}
	}

	/**
	 * Get a blob with the matching object id from the blob table.
	 *
	 * @param db
	 *            the db
	 * @param objectID
	 *            the object id
	 * @return the blob for id
	 */
	public static Blob getBlobForID(SQLiteDatabase db, String objectID) {
		Blob blb = null;

		Blob blb1 = new Blob();
		// Takes the first matching row and loads its FTS text. Returns null when nothing matches.
		ArrayList<DBBase> blbs = blb1.loadWhere(db, false, null, "ObjectID=?",
				new String[] {String.valueOf(objectID)}, null, null, null, null, null);

		if (blbs != null && blbs.size() >= 1) {
			blb = (Blob) blbs.get(0);

			// now we have to load the blob contents..
			blb.loadBlob(db);
		}

		return blb;
	}

	/**
	 * Gets the lite blob for id.
	 *
	 * @param db
	 *            the db
	 * @param objectID
	 *            the object id
	 * @return the lite blob for id
	 */
	public static Blob getLiteBlobForID(SQLiteDatabase db, String objectID) {
		// Reads only _id, ObjectID and ObjectType, without text. Returns null when there is no row
		// or on any error.
		Blob blb = new Blob();
		String qry = "SELECT _id, ObjectID,ObjectType " + "FROM " + tableName() + " WHERE ObjectID = ?";

		Cursor crs = null;

		synchronized (blb.getLock()) {
			try {
				db.beginTransaction();
				crs = db.rawQuery(qry, new String[] {String.valueOf(objectID)});
				if (crs != null && crs.moveToFirst()) {
					blb._id = crs.getInt(0);
					blb.ObjectID = crs.getString(1);
					blb.ObjectType = crs.getInt(2);
				}
				else
					return null;
			}
			catch (Exception e) {
				return null;
			}
			finally {
				// This runs even after the early returns, so the cursor is always closed and the
				// transaction ended.
				if (crs != null) {
					crs.deactivate();
					crs.close();
				}

				db.setTransactionSuccessful();
				db.endTransaction();
			}

			return blb;
		}
	}

	/**
	 * Gets the row id for a blob with the given object id.
	 *
	 * @param db
	 *            the db
	 * @param objectID
	 *            the object id
	 * @return the blob row for id
	 */
	public static int getBlobRowForID(SQLiteDatabase db, String objectID) {
		// Returns -1 when there is no row or on any error.
		String qry = "SELECT _id " + "FROM " + tableName() + " WHERE ObjectID = ?";

		Cursor crs = null;

		synchronized (mBlobLock) {
			try {
				db.beginTransaction();
				crs = db.rawQuery(qry, new String[] {String.valueOf(objectID)});
				if (crs != null && crs.moveToFirst()) { return crs.getInt(0); }

				return -1;
			}
			catch (Exception e) {
				return -1;
			}
			finally {
				if (crs != null) {
					crs.deactivate();
					crs.close();
				}

				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
	}

	/**
	 * Load blob.
	 *
	 * @param db
	 *            the db
	 */
	public void loadBlob(SQLiteDatabase db) {
		CallLogger.logQuery(tableNameFTS(), "Load Blob");

		// Finds the FTS row by rowid = _id, as set up in save. If no row is found, the fields keep
		// their previous values.
		String qry = "SELECT StringBlob, SearchFields " + "FROM " + tableNameFTS() + " WHERE rowid=" + _id;

		Cursor crs = null;

		synchronized (getLock()) {
			try {
				db.beginTransaction();
				crs = db.rawQuery(qry, null);
				if (crs != null && crs.moveToFirst()) {
					StringBlob = crs.getString(0);
					SearchFields = crs.getString(1);
				}
			}
			catch (Exception e) {
			}
			finally {
				if (crs != null)
				{
					crs.deactivate();
					crs.close();
				}

				db.setTransactionSuccessful();
				db.endTransaction();

				CallLogger.logQueryEnd();
			}

		}
	}

}
