/*
 * Wraps the SQLite "statuses" table: it holds the schema text, seeds and renames default rows from
 * the R.array.statuses string array, and reads, creates, updates and deletes rows that readers
 * turn into Status objects. Instance methods use the Context and database given to the
 * constructor, while static methods take the database as a parameter. Every full-row reader builds
 * its result through initStatus, which reads columns by position, so COLUMNS_DATA and the INDEX_
 * constants must keep the same order. Most failures are caught and logged, and callers then get
 * -1, null, false or an empty list instead of an exception.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class StatusesTbl {

	private static final String	TAG	= "StatusesTbl";

	public static final String	TABLE_NAME			= "statuses";
	public static final String	COLUMN_ID			= "id";
	public static final String	COLUMN_TYPE			= "type";
	public static final String	COLUMN_NAME			= "name";
	public static final String	COLUMN_MSG_ID		= "message_id";
	public static final String	COLUMN_DEFAULT		= "is_default";
	public static final String	COLUMN_KEYWORDS		= "keywords";
	public static final String	COLUMN_SUBSCR_ID	= "subscription_id";
	
	public static final String	COLUMN_SEND_OPT_IN			= "send_opt_in";
	public static final String	COLUMN_ADD_LEGALTEXT		= "add_legal_text";
	public static final String	COLUMN_ADD_PRIV_POL			= "add_privacy_policy";
	public static final String	COLUMN_ADD_SIGNATURE		= "add_signature";
	public static final String	COLUMN_ADD_OPT_OUT			= "add_opt_out";
	
	public static final String COLUMN_OLD_IS_ACTIVE = "is_active"; 
	public static final String COLUMN_OLD_RESP_TYPE = "responder_type"; 
	public static final String COLUMN_OLD_START_DATE = "start_date"; 
	public static final String COLUMN_OLD_START_TIME = "start_time"; 
	public static final String COLUMN_OLD_END_DATE = "end_date"; 
	public static final String COLUMN_OLD_END_TIME = "end_time"; 
	
	/**
	 * Starts with the opening parenthesis so it can follow a table name directly, as in
	 * CREATE_TABLE. Column order here does not affect reading, because queries name their columns
	 * through COLUMNS_DATA. is_default has no default value, so every insert must supply it, as
	 * initDefault, initDefaultStatus and createNewStatus do.
	 */
	public static final String CREATE_STATEMENT = "(" +
            COLUMN_ID + " integer primary key autoincrement, " + 
	        COLUMN_TYPE + " integer, " + 
	        COLUMN_NAME + " text not null, " + 
	        COLUMN_MSG_ID + " integer, " +
	        COLUMN_DEFAULT + " boolean NOT NULL," + 
	        COLUMN_SEND_OPT_IN + " boolean NOT NULL default 0," +
	        COLUMN_ADD_LEGALTEXT + " boolean NOT NULL default 0," + 
	        COLUMN_ADD_PRIV_POL + " boolean NOT NULL default 0," +
	        COLUMN_ADD_SIGNATURE + " boolean NOT NULL default 0," +
	        COLUMN_ADD_OPT_OUT + " boolean NOT NULL default 0," +
	        COLUMN_SUBSCR_ID + " integer, " +
	        COLUMN_KEYWORDS + " varchar(202) );";
	public static final String CREATE_TABLE	= "create table " + TABLE_NAME + CREATE_STATEMENT;

	public static final String WHERE_ID 		= COLUMN_ID + "=?";
	/**
	 * NOCASE ignores the case of ASCII letters, so a lookup for "Busy" matches a stored "busy".
	 */
	private static final String WHERE_NAME 	= COLUMN_NAME + "=? COLLATE NOCASE";
	public static final String WHERE_OLD_IS_ACTIVE = COLUMN_OLD_IS_ACTIVE + "=1";
	public static final String WHERE_TYPE 		= COLUMN_TYPE + "=?";
	private static final String WHERE_MESSAGE_ID = COLUMN_MSG_ID + "=?";
	
	/**
	 * These are positions within the COLUMNS_DATA projection, not within the table: keywords is
	 * index 4 here, although it is the last column in CREATE_STATEMENT.
	 */
	private static final int INDEX_ID		= 0;
	private static final int INDEX_TYPE		= 1;
	private static final int INDEX_NAME		= 2;
	private static final int INDEX_MSG_ID	= 3;
	
	private static final int INDEX_KEYWARDS	= 4;
	private static final int INDEX_SUBSCR_ID= 5;
	private static final int INDEX_SEND_OPT_IN = 6;
	private static final int INDEX_ADD_LEGALTEXT = 7;
	private static final int INDEX_ADD_PRIV_POL = 8;
	private static final int INDEX_ADD_SIGNATURE = 9;
	private static final int INDEX_ADD_OPT_OUT = 10;
	
	private static final String[] COLUMNS_ID = {COLUMN_ID};
	private static final String[] COLUMNS_NAME = {COLUMN_NAME};
	public static final String[] COLUMNS_ID_TYPE = { COLUMN_ID, COLUMN_TYPE };

	/**
	 * Shared projection for every full-row query; reordering it without changing the INDEX_
	 * constants makes initStatus read the wrong columns.
	 */
	private static final String[] COLUMNS_DATA = { COLUMN_ID, COLUMN_TYPE, 
		COLUMN_NAME, COLUMN_MSG_ID, COLUMN_KEYWORDS, COLUMN_SUBSCR_ID, 
		COLUMN_SEND_OPT_IN, COLUMN_ADD_LEGALTEXT, COLUMN_ADD_PRIV_POL, COLUMN_ADD_SIGNATURE, COLUMN_ADD_OPT_OUT};
	
	/**
	 * Sorting by ascending id makes "first" mean the row with the lowest id.
	 */
	private static final String ORDER_BY_INDEX = COLUMN_ID + " asc";
		
	private SQLiteDatabase _database = null;
	private Context _context = null;

	public StatusesTbl(Context context, SQLiteDatabase database) {
		this._context = context;
		this._database = database;
	}
	
	/**
	 * get unique status id of first status which type is equal to specified
	 * 
	 * @param type of Status
	 */
	public int getFirstStatusId(int type) {
		
		if (Log.IS_LOG)
			Log.i(TAG, "getFirstStatusId type=" + type);
		
		// -1 is returned when no row has this type or the query fails.
		int statusId = -1;
		Cursor cur = null;
		try {
			// Only the id column is fetched, and the ordering makes the first row the lowest id of
			// that type.
			cur = _database.query(TABLE_NAME, COLUMNS_ID, WHERE_TYPE, new String[] { String.valueOf(type) }, null,
				null, ORDER_BY_INDEX);
			if (cur == null) return statusId;

			if (cur.moveToNext()) {
				statusId = cur.getInt(0);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error check exist Status Name", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return statusId;
	}
	
	/**
	 * get first status which type is equal to specified
	 * 
	 * @param type of Status
	 */
	public Status getFirstStatus(int type) {
		
		if (Log.IS_LOG)
			Log.i(TAG, "getFirstStatus type=" + type);
		
		Cursor cur = null;
		try {
			cur = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_TYPE, new String[] { String.valueOf(type) }, 
					null, null, ORDER_BY_INDEX);
			
			if (cur == null) return null;

			if (cur.moveToNext()) {
				// Returning inside the try still runs the finally block, which closes the cursor
				// after initStatus has already copied the row into a new Status.
				return initStatus(cur); 
			}
			
		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "getFirstStatus error.", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return null;
	}

	/**
	 * Renames the rows whose ids are 1 to n with the n names from the resource array, leaving
	 * their other columns alone. For example, three names update ids 1, 2 and 3. The method is
	 * synchronized on this instance.
	 */
	public synchronized void updateStatusesData() {
		if (Log.IS_LOG)
			Log.i(TAG, "updateStatusesData");
		
		Resources res = _context.getResources();
		String[] statuses = res.getStringArray(R.array.statuses);
		
		try {
			_database.beginTransaction();

			for (int i = 0; i < statuses.length; i++) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME, statuses[i]);
				// An id with no row updates nothing and raises no error.
				_database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(i + 1) });
				if (Log.IS_LOG) Log.i(TAG, "update next default status : id : " + (i + 1) + " name : " + statuses[i] + " message id : " + (i + 1));
			}
			
			// If any update throws, this call is skipped, and endTransaction in the finally block
			// rolls back every rename made so far.
			_database.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Init Default Statuses exception : " + e.toString());
		} finally {
			_database.endTransaction();
		}	
	}
	
	/**
	 * Inserts one row per resource name with type 1, is_default true and message_id i+1, so the
	 * second name gets message 2. In a newly created table AUTOINCREMENT numbers these rows from
	 * 1, which gives the ids that updateStatusesData expects.
	 */
	static public void initDefault(Context context, SQLiteDatabase database) {
		if (Log.IS_LOG) Log.i(TAG, "initDefault");
		Resources res=context.getResources();
		String[] statuses = res.getStringArray(R.array.statuses);
		
		try {
			database.beginTransaction();

			for (int i = 0; i < statuses.length; i++) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME, statuses[i]);
				values.put(COLUMN_TYPE, 1);
				values.put(COLUMN_MSG_ID, i + 1);
				values.put(COLUMN_DEFAULT, true);
                // insert returns -1 for a failed row instead of throwing, so that row is only
                // logged and the transaction still commits the rest.
                long id = database.insert(TABLE_NAME, null, values);
				if (Log.IS_LOG) Log.i(TAG, "inserted next default status : id : " + id + " name : " + statuses[i] + " message id : " + (i + 1));
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Init Default Statuses exception : " + e.toString());
		} finally {
			database.endTransaction();
		}
	}

    /**
     * Inserts a single default row with no message_id, leaving it NULL. Returns the new row id, or
     * -1 if the insert failed. Exceptions reach the caller.
     */
    static public long initDefaultStatus(SQLiteDatabase database, String statusName) throws Exception {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, statusName);
        values.put(COLUMN_TYPE, 1);
        values.put(COLUMN_DEFAULT, true);
        long id = database.insert(TABLE_NAME, null, values);

        if (Log.IS_LOG) Log.i(TAG, "inserted next default status : id : " + id + " statusName : " + statusName);
        
        return id;
    }
	
	/**
	 * assign specific message id to status
	 * @param statusId status the message is assigned to
	 * @param messageId message id which would assigned
	 */
	public void assignMessage(long statusId, long messageId) {
		
		if (Log.IS_LOG) Log.i(TAG, "assignMessage id " + statusId + " message_id " + messageId);
		
		try {
			// Any exception from the static version is logged and swallowed here.
			assignMessage(_database, statusId, messageId);
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "assignMessage exception=" + e.getMessage(), e);
		}
	}
	
	/** assign specific message id to status
	 * @param database
	 * @param statusId status the message is assigned to
	 * @param messageId message id which would assigned
	 * @throws Exception
	 */
	static public void assignMessage(SQLiteDatabase database, long statusId, long messageId) throws Exception {
        ContentValues values = new ContentValues();
        values.put(StatusesTbl.COLUMN_MSG_ID, messageId);
        // An unknown statusId updates zero rows without an error.
        database.update(StatusesTbl.TABLE_NAME, values, StatusesTbl.WHERE_ID,
                new String[]{String.valueOf(statusId)});
        if (Log.IS_LOG) Log.i(TAG, "assignMessage assign to status id " + statusId + " message_id " + messageId);
	}

	
	
	public boolean existStatusName(String statusName) {
		
		if (Log.IS_LOG)
			Log.i(TAG, "existStatusName statusName=" + statusName);
		
		boolean result = false;
		Cursor cur = null;
		try {
		    // Only the id column is fetched, because any matching row is enough to return true.
		    cur = _database.query(TABLE_NAME, COLUMNS_ID, WHERE_NAME, new String[] { statusName }, null,
				null, null);
			if (cur == null) return false;

			if (cur.moveToNext()) {
				 // if we have record than exist
				result = true;
			} 
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Error check exist Status Name", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return result;	
	}
	
	/**
	 * Get status_id for message id
	 * 
	 * @param db
	 *            database to search
	 * @param msgId
	 *            Message id to be found
	 */
	public static int getStatusIdByMessageId(SQLiteDatabase db, int msgId) {
		Cursor cur = null;
		try {
			// No sort order is given, so when several statuses share a message id, which of their
			// ids is returned is not fixed.
			cur = db.query(StatusesTbl.TABLE_NAME, COLUMNS_ID,
                    StatusesTbl.WHERE_MESSAGE_ID, new String[]{String.valueOf(msgId)}, null, null,
					null);

			// moveToFirst is false on an empty result, which falls through to the -1 return.
			if (cur != null && cur.moveToFirst()) {
				int statusId = cur.getInt(0);
				if (Log.IS_LOG) Log.i(TAG, "Get StatusIdByMessageId found status " + statusId
						+ " for Message id " + msgId);
				return statusId;
			}

		} catch (Exception e) {
			if (Log.IS_LOG)
				Log.e(TAG, "Error getStatusIdByMessageId", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		if (Log.IS_LOG) Log.i(TAG, "Get StatusIdByMessageId NOT found status for Message id "
				+ msgId);
		return -1;
	}
	
	public Status getStatusWithKeyword(int status_id, String keyword) {
		
		if (Log.IS_LOG)
			Log.i(TAG, "getStatusWithKeyword status_id=" + status_id + " keyword=" + keyword);
		
		Status result = null;
		Cursor cur = null;
		// The keyword matches as a substring of the stored keywords text. It is lowercased to
		// match the lowercase form that updateStatus stores. For example, "Stop" becomes "%stop%"
		// and matches "please stop now". A % or _ inside the keyword acts as a LIKE wildcard.
		String where = COLUMN_ID + "=? AND " + COLUMN_KEYWORDS + " LIKE ?";
		// A null keyword throws here, before the try block, so that exception reaches the caller.
		String[] whereArgs = new String[] { String.valueOf(status_id), "%" + keyword.toLowerCase() + "%" };
		try {
			cur = _database.query(TABLE_NAME, COLUMNS_DATA, where, whereArgs, null, null, ORDER_BY_INDEX);
			if (cur == null) return null;
			
			if (cur.moveToNext()) {
				result =  initStatus(cur);
			} 
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Error ge tStatuses", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return result;
	}
	
	public Status getStatus(int status_id) {
		
		if (Log.IS_LOG)
			Log.i(TAG, "getStatus status_id=" + status_id);
		
		Status result = null;
		Cursor cur = null;
		try {
			// The id is the primary key, so at most one row can match.
			cur = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_ID, new String[] { String.valueOf(status_id) }, null, null, ORDER_BY_INDEX);
			if (cur == null) return null;
			
			if (cur.moveToNext()) {
				result =  initStatus(cur);
			} 
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Error ge tStatuses", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when no row has this id or the query fails.
	 */
	static public String getStatusNameById(SQLiteDatabase db, int statusId) {
		if (Log.IS_LOG) Log.i(TAG, "getStatusNameById statusId=" + statusId);
		String name = null;
        Cursor cur = null;
        try {
        	cur = db.query(StatusesTbl.TABLE_NAME, StatusesTbl.COLUMNS_NAME,
                    StatusesTbl.WHERE_ID, new String[]{String.valueOf(statusId)},
                    null, null, null);
            if (cur == null)
                return name;
            if (cur.moveToFirst()) {
                name = cur.getString(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error getStatusNameById", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return name;
	}
	
	
	/**
	 * Reads the row the cursor is currently on, so the caller must already have moved onto a row
	 * of a COLUMNS_DATA query. Flag columns hold 1 or 0 because ContentValues stores booleans as
	 * integers, and any value other than 1 is read as false.
	 */
	private Status initStatus(Cursor cur) {
		
		final int id 			= cur.getInt(INDEX_ID);
		final int type 			= cur.getInt(INDEX_TYPE);
		final String name	 	= cur.getString(INDEX_NAME);
		final int msg_id 		= cur.getInt(INDEX_MSG_ID);

		final String keyWords	= cur.getString(INDEX_KEYWARDS);
		final int subscrId 		= cur.getInt(INDEX_SUBSCR_ID);
		
		final int sendOptIn = cur.getInt(INDEX_SEND_OPT_IN);
		final int addLegalText = cur.getInt(INDEX_ADD_LEGALTEXT);
		final int addProvacyPolicy = cur.getInt(INDEX_ADD_PRIV_POL);
		final int addSignature = cur.getInt(INDEX_ADD_SIGNATURE);
		final int addOptOut = cur.getInt(INDEX_ADD_OPT_OUT);
		
		if (Log.IS_LOG)
			Log.i(TAG, "initStatus id=" + id);
		
		return new Status(id, type, name, msg_id, keyWords, subscrId, 
				(sendOptIn == 1), (addLegalText == 1), (addProvacyPolicy == 1), (addSignature == 1), (addOptOut == 1));
	}
	
	public ArrayList<Status> getStatusData(int type) {

		if (Log.IS_LOG)
			Log.i(TAG, "getStatusData type=" + type);
		
		return getStatusData(WHERE_TYPE, new String[] { String.valueOf(type) });
	}
	
	/**
	 * The caller supplies a raw selection and its arguments, and a null selection returns every
	 * id. Ids come back in ascending order, and the list is empty on error.
	 */
	static public ArrayList<Integer> getStatusIds(SQLiteDatabase database, String selection, String[] selectionArgs) {
		ArrayList<Integer> statusIds = new ArrayList<Integer>();
		
		Cursor cur = null;
		if (Log.IS_LOG)
			Log.i(TAG, "getStatusData : selection=" + selection);
		try {
			cur = database.query(TABLE_NAME, COLUMNS_ID, selection, selectionArgs, null, null, ORDER_BY_INDEX);
			if (cur == null) return statusIds;
			
			while (cur.moveToNext()) {
				statusIds.add(cur.getInt(0));
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Error getStatusIds : " + e.getMessage(), e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return statusIds;
	}
	
	private ArrayList<Status> getStatusData(String selection, String[] selectionArgs) {
		
		ArrayList<Status> statuses = new ArrayList<Status>();
		
		Cursor cur = null;
		if (Log.IS_LOG)
			Log.i(TAG, "getStatusData : selection=" + selection);
		try {
			// If reading fails partway through, the rows read before the failure stay in the
			// returned list.
			cur = _database.query(TABLE_NAME, COLUMNS_DATA, selection, selectionArgs, null, null, ORDER_BY_INDEX);
			if (cur == null) return statuses;
			
			while (cur.moveToNext()) { 
				Status status = initStatus(cur); 
				statuses.add(status);
			}
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Error getStatuses", e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return statuses;
	}
	
	/**
	 * Creates a non-default row with only name and type set. Message, keywords and subscription
	 * stay NULL, and the flag columns take their schema default of 0. Returns -1 on failure.
	 */
	public long createNewStatus(String name, int type) {
	    long id = -1;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);
			values.put(COLUMN_TYPE, type);
			values.put(COLUMN_DEFAULT, false);
            id = _database.insert(TABLE_NAME, null, values);
			if (Log.IS_LOG) Log.i(TAG, "create status " + id + " type " + type + " name " + name);
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Create New Status exception : " + e.toString());
		} 
		
		return id;
	}
	
	
	/**
	 * Overwrites every user-editable column of the row but never changes type or is_default.
	 */
	public void updateStatus(int id, String name, int message_id, String keywords, int subscrId,
			boolean sendOptInCB, boolean addLegalTextToOptInCB, boolean addPrivPolicyToOptInCB, boolean addSignaruteCB, boolean addOptOutMsgCB) {
		
		if (Log.IS_LOG)
			Log.i(TAG, "updateStatus status id " + id + " name " + name + " message_id=" + message_id + 
					" keywords=" + keywords + " subscrId=" + subscrId +
					" sendOptInCB=" + sendOptInCB + " addLegalTextToOptInCB=" + addLegalTextToOptInCB + 
					" addPrivPolicyToOptInCB=" + addPrivPolicyToOptInCB + " addSignaruteCB=" + addSignaruteCB + " addOptOutMsgCB=" + addOptOutMsgCB);
		
		try {
			ContentValues values = new ContentValues();
			
			values.put(COLUMN_NAME, name);
			values.put(COLUMN_MSG_ID, message_id);
			// Keywords are stored lowercased so that getStatusWithKeyword can match them. A null
			// keywords value throws inside the try, so nothing is updated and only a log entry
			// remains.
			values.put(COLUMN_KEYWORDS, keywords.toLowerCase());
			values.put(COLUMN_SUBSCR_ID, subscrId);
					
			values.put(COLUMN_SEND_OPT_IN, sendOptInCB);
			values.put(COLUMN_ADD_LEGALTEXT, addLegalTextToOptInCB);
			values.put(COLUMN_ADD_PRIV_POL, addPrivPolicyToOptInCB);
			values.put(COLUMN_ADD_SIGNATURE, addSignaruteCB);
			values.put(COLUMN_ADD_OPT_OUT, addOptOutMsgCB);
					
			int updated = _database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
			
			if (Log.IS_LOG) Log.i(TAG, "update status id " + id + " name " + name + " updated raws=" + updated);
			// When logging is on, this dumps the whole table to the log after every update.
			if (Log.IS_LOG) DbHandler.printTableData(_database, StatusesTbl.TABLE_NAME);
		} catch (Exception e) {
			if (Log.IS_LOG)
			    Log.e(TAG, "Update Message exception : " + e.toString());
		}
	}

	/**
	 * Reads ProfilersTbl rather than this table, using its WHERE_STATUS_ID_AND_ACTIVE selection.
	 * The result is true only if the first matching row's active column equals 1, and false when
	 * no row matches or the query fails.
	 */
	public boolean isStatusActive(int statusId) {
		if (Log.IS_LOG) Log.i(TAG, "isStatusActive statusId=" + statusId);

		boolean isActive = false;
		Cursor cur = null;
		try {
            cur = _database.query(ProfilersTbl.TABLE_NAME, new String[]{ProfilersTbl.COLUMN_IS_ACTIVE}, ProfilersTbl.WHERE_STATUS_ID_AND_ACTIVE, new String[]{String.valueOf(statusId)}, null, null, null);
			if (cur == null || !cur.moveToFirst())
				return false;

			int isActiveInt = cur.getInt(0);
			if (Log.IS_LOG)
				Log.i(TAG, "isStatusActive : " + isActiveInt);
			isActive = isActiveInt == 1;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "isStatusActive exception : " + e.toString());
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return isActive;
	}
	
	public boolean deleteStatus(int id) {
		
		if (Log.IS_LOG)
			Log.i(TAG, "deleteStatus id=" + id);
		boolean result = true;
		try {
			// The count of deleted rows is ignored, so the method returns true even when no row
			// had this id. It returns false only when an exception is thrown.
			_database.delete(TABLE_NAME, WHERE_ID, new String[] { String.valueOf(id) });
		} catch (Exception e) {
			result = false;
			if (Log.IS_LOG) Log.e(TAG, "Delete Status exception : " + e.toString());
		}
		
		return result;
	} 

}
