/*
 * Stores block-list entries per status id in a SQLite table; each entry is either one phone number
 * or a start and end range, and the unused columns stay null. Entries can be read as full
 * BlockData objects, as their ids only, or as a count. Ids from getBlockListIds can be passed to
 * deleteDataFromBlockList for bulk removal. Each method except the bulk delete catches and logs
 * exceptions, returning null, -1 or 0 on failure.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class BlockListTbl {
	
	private static final String TAG = "BlockListTbl";
	
	public static final String TABLE_NAME = "block_lists";

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_STATUS_ID = "status_id";
	public static final String COLUMN_PHONE = "phone" ;
	public static final String COLUMN_START_RANGE = "start_range" ;
	public static final String COLUMN_END_RANGE = "end_range" ;
							
	
	/**
	 * Phone and range values are stored as text, so they are saved as given, without numeric
	 * conversion.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + 
			"(" + COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_STATUS_ID + " integer, " +
			COLUMN_PHONE + " VARCHAR(50)," + 
			COLUMN_START_RANGE + " VARCHAR(50), " + 
			COLUMN_END_RANGE + " VARCHAR(50)" +
			");";   							
	
	private static final String[] ID_COLUMNS = new String[] { 		// columns to read
		COLUMN_ID 
	};
	
	/**
	 * Public together with the INDEX_ALL_ constants so that other code can read rows by position;
	 * the two must stay in the same order.
	 */
	public static final String[] ALL_COLUMNS = new String[] { 		// columns to read
		COLUMN_ID, COLUMN_STATUS_ID, COLUMN_PHONE, COLUMN_START_RANGE, COLUMN_END_RANGE
	};
	
	public final static int INDEX_ALL_ID				= 0;
	public final static int INDEX_ALL_STATUS_ID 		= 1;
	public final static int INDEX_ALL_PHONE 			= 2;
	public final static int INDEX_ALL_START_RANGE		= 3;
	public final static int INDEX_ALL_END_RANGE 		= 4;

	private static final String WHERE_STATUS = COLUMN_STATUS_ID + "=?";
	/**
	 * Public, though no method here uses it.
	 */
	public static final String WHERE_ID = COLUMN_ID+"=?";
	
	private SQLiteDatabase _database;
	
	public BlockListTbl(SQLiteDatabase database) {
		_database = database;
	}
	
	//============================================ Add to/Get/delete from block list ===================================================
	
	/**
	 * Get block list array for profile id
	 * @param status_id
	 * @return
	 */
	public ArrayList<BlockData> getBlockList(int status_id) {
		Cursor cursor = null;
		String whereArgs[] = new String [] {  String.valueOf(status_id)};
		if (Log.IS_LOG) Log.i(TAG, "getBlockList for status " + status_id);
		try {
			// No ORDER BY is given, so the rows come back in whatever order SQLite returns them.
			cursor = _database.query(TABLE_NAME, ALL_COLUMNS, WHERE_STATUS, whereArgs, null, null, null);
			if (cursor == null)
				return null;
			ArrayList<BlockData> list = new ArrayList<BlockData>();
			while (cursor.moveToNext()) {
				// A phone entry leaves both range fields null, and a range entry leaves the phone
				// null, matching how the two insert methods write rows.
				BlockData data = new BlockData();
				data.setId(cursor.getInt(INDEX_ALL_ID));
				data.setPhone(cursor.getString(INDEX_ALL_PHONE));
				data.setStartRange(cursor.getString(INDEX_ALL_START_RANGE));
				data.setEndRange(cursor.getString(INDEX_ALL_END_RANGE));
				if (Log.IS_LOG) Log.i(TAG,"next Block data: " + data.toString());
				list.add(data);
			}
			// An empty list means the status has no entries; null means the query failed. The
			// cursor is closed in the finally block in both cases.
			return list;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error get Statuses", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Get block list id array for profile id
	 * @param status_id
	 * @return
	 */
	public ArrayList<Long> getBlockListIds(int status_id) {
		Cursor cursor = null;
		String whereArgs[] = new String [] {String.valueOf(status_id)};
		if (Log.IS_LOG) 
			Log.i(TAG, "getBlockListIds for status " + status_id);
		try {
			cursor = _database.query(TABLE_NAME, ID_COLUMNS, WHERE_STATUS, whereArgs, null, null, null);
			if (cursor == null)
				return null;
			ArrayList<Long> list = new ArrayList<Long>();
			while (cursor.moveToNext()) {
				// Read as int and boxed as Long, which gives the list type that
				// deleteDataFromBlockList takes.
				int id = cursor.getInt(0);
				if (Log.IS_LOG) 
					Log.i(TAG,"next id=" + id);
				list.add(Long.valueOf(id));
			}
			return list;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error get Statuses", e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Insert phone to block list
	 * @param status_id
	 * @param phoneNumber
	 * @return
	 */
	public long insertDataToBlockList(int status_id, String phoneNumber) {
		long id = -1;
		// Null or empty numbers are rejected without touching the database.
		if (TextUtils.isEmpty(phoneNumber)) {
			return id;
		}
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_STATUS_ID, status_id);
			values.put(COLUMN_PHONE, phoneNumber);
			id = _database.insert(TABLE_NAME, null, values);
			if (Log.IS_LOG) 
				Log.i(TAG, "insertDataToBlockList insert id " + id + " for status " + status_id + " phoneNumber " + phoneNumber);					
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "InsertDataToBlockList exception : " + e.toString());
			id = -1;
		}
		return id;
	}
	
	/**
	 * Insert range to Block list
	 * @param status_id
	 * @param startRange
	 * @param endRange
	 * @return
	 */
	public long insertDataToBlockList(int status_id, String startRange, String endRange) {
		long id = -1;
		// Both ends are required; if either is empty nothing is inserted and -1 is returned.
		if (TextUtils.isEmpty(startRange) || TextUtils.isEmpty(endRange))
			return id;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_STATUS_ID, status_id);
			values.put(COLUMN_START_RANGE, startRange);
			values.put(COLUMN_END_RANGE, endRange);
			id = _database.insert(TABLE_NAME, null, values);
			if (Log.IS_LOG) 
				Log.i(TAG, "insertDataToBlockList insert id " + id + " for status " + status_id + " startRange " + startRange + " endRange " + endRange);					
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "InsertDataToBlockList exception : " + e.toString());
			id = -1;
		}
		return id;
	}

	/**
	 * Delete records from Block list
	 * @param listIds
	 */
	public void deleteDataFromBlockList(ArrayList<Long> listIds) {
		// The ids go into the SQL text through DbHandler.getInArgs and no bind arguments are
		// passed. Unlike the other methods, this one has no try/catch, so any database exception
		// reaches the caller.
		String where = COLUMN_ID + " IN (" + DbHandler.getInArgs(listIds) + ")";
		int count = _database.delete(TABLE_NAME, where, null);
		if (Log.IS_LOG) Log.i(TAG, "deleteDataFromBlockList from " + TABLE_NAME + " count=" + count + " rows.");
	}
	
	public int getCount(int status_id) {
		if (Log.IS_LOG) Log.i(TAG, "getCount Status " + status_id);
		Cursor cursor = null;
		int count = 0;
		try {
			// Only the id column is fetched, and the row count comes from the cursor; 0 is
			// returned both for no rows and after a logged exception.
			cursor = _database.query(TABLE_NAME, ID_COLUMNS, WHERE_STATUS, new String [] { String.valueOf(status_id) }, null, null, null);
			if (cursor == null)
				return 0;
			count = cursor.getCount();
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error getCount ", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}

}
