/*
 * Maps rows of the profilers SQLite table to Profile objects and back, and holds the schema,
 * column names and selection strings the rest of the database layer uses. Full-row reads go
 * through the private getProfilers pair, which turns each row into a Profile with createProfile
 * and attaches its Status from the StatusesTbl reached through DbHandler. Inserts build their
 * ContentValues with getContentValuesByProfile and its two helpers, while updates and deletes
 * mostly target one row by id. An instance works on the SQLiteDatabase handed to its constructor,
 * and the static initDefault, getStatusIdByProfileId and createProfile take a database or cursor
 * directly. Many reads and deletes log and swallow exceptions, returning -1, false, null or a
 * possibly partial list, while several single-row update helpers let SQL errors reach the caller.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.Time;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Instances cache no rows, so every call queries or writes the database afresh.
 */
public class ProfilersTbl {
	
	private static final String TAG = "ProfilersTbl";
	
	public static final String TABLE_NAME = "profilers";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STATUS_ID = "status_id";
	public static final String COLUMN_STATUS_TYPE = "status_type";
	public static final String COLUMN_IS_ACTIVE = "is_active";
	public static final String COLUMN_START_TIME = "start_time";
	public static final String COLUMN_END_TIME = "end_time";
	public static final String COLUMN_START_DATE = "start_date";
	public static final String COLUMN_END_DATE = "end_date";
	public static final String COLUMN_NEED_ALARM = "need_alarm";
	public static final String COLUMN_IS_REPEAT = "is_repeat";
	public static final String COLUMN_REPEAT_ON_0 = "repeat_0";
	public static final String COLUMN_REPEAT_ON_1 = "repeat_1";
	public static final String COLUMN_REPEAT_ON_2 = "repeat_2";
	public static final String COLUMN_REPEAT_ON_3 = "repeat_3";
	public static final String COLUMN_REPEAT_ON_4 = "repeat_4";
	public static final String COLUMN_REPEAT_ON_5 = "repeat_5";
	public static final String COLUMN_REPEAT_ON_6 = "repeat_6";
	public static final String COLUMN_REPEAT_MONTHLY = "repeat_monthly";
	public static final String COLUMN_REPEAT_YEARLY = "repeat_yearly";
	public static final String COLUMN_IS_DEFAULT = "is_default";
	public static final String COLUMN_LAST_RUN_ID = "last_run_id";
	public static final String COLUMN_WORKING_NOW = "working_now";
	public static final String COLUMN_SENDER_TYPE = "sender_type";
	public static final String COLUMN_IS_TEMPORARY = "is_temporary";
	
	/**
	 * Positions within the COLUMNS_ALL_DATA projection, not within CREATE_STATEMENT: working_now
	 * is the fifth column created but sits at index 21 here. Adding a column means changing this
	 * list, COLUMNS_ALL_DATA and createProfile together.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_STATUS_ID = 1;
	public static final int INDEX_STATUS_TYPE = 2;
	public static final int INDEX_IS_ACTIVE = 3;
	public static final int INDEX_START_TIME = 4;
	public static final int INDEX_END_TIME = 5;
	public static final int INDEX_START_DATE = 6;
	public static final int INDEX_END_DATE = 7;
	public static final int INDEX_NEED_ALARM = 8;
	public static final int INDEX_IS_REPEAT = 9;
	public static final int INDEX_REPEAT_ON_0 = 10;
	public static final int INDEX_REPEAT_ON_1 = 11;
	public static final int INDEX_REPEAT_ON_2 = 12;
	public static final int INDEX_REPEAT_ON_3 = 13;
	public static final int INDEX_REPEAT_ON_4 = 14;
	public static final int INDEX_REPEAT_ON_5 = 15;
	public static final int INDEX_REPEAT_ON_6 = 16;
	public static final int INDEX_IS_DEFAULT = 17;
	public static final int INDEX_REPEAT_MONTHLY = 18;
	public static final int INDEX_REPEAT_YEARLY = 19;
	public static final int INDEX_LAST_RUN_ID = 20;
	public static final int INDEX_WORKING_NOW = 21;
	public static final int INDEX_SENDER_TYPE = 22;
	public static final int INDEX_IS_TEMPORARY = 23;
	
	/**
	 * Parenthesised column list ending in a semicolon, appended straight after a table name to
	 * form CREATE_TABLE. The boolean columns hold 1 or 0, which is what ContentValues stores for
	 * Boolean values and what the =1 and =0 filters below compare against. last_run_id is never
	 * written by getContentValuesByProfile, so new rows start it at its default of 0.
	 */
	public static final String CREATE_STATEMENT = "(" 
			+ COLUMN_ID + " integer primary key autoincrement, " 
			+ COLUMN_STATUS_ID + " integer, "
			+ COLUMN_STATUS_TYPE + " integer, " 
			+ COLUMN_IS_ACTIVE + " boolean, " 
			+ COLUMN_WORKING_NOW + " boolean, " 
			+ COLUMN_START_TIME + " varchar(8), " 
			+ COLUMN_END_TIME + " varchar(8), " 
			+ COLUMN_START_DATE + " varchar(16), " 
			+ COLUMN_END_DATE + " varchar(16), " 
			+ COLUMN_NEED_ALARM + " boolean, "
			+ COLUMN_IS_REPEAT + " boolean, "
			+ COLUMN_REPEAT_ON_0 + " boolean,"
			+ COLUMN_REPEAT_ON_1 + " boolean,"
			+ COLUMN_REPEAT_ON_2 + " boolean,"
			+ COLUMN_REPEAT_ON_3 + " boolean,"
			+ COLUMN_REPEAT_ON_4 + " boolean,"
			+ COLUMN_REPEAT_ON_5 + " boolean,"
			+ COLUMN_REPEAT_ON_6 + " boolean,"
			+ COLUMN_REPEAT_MONTHLY + " boolean,"
			+ COLUMN_REPEAT_YEARLY + " boolean,"
			+ COLUMN_IS_DEFAULT + " boolean,"
			+ COLUMN_LAST_RUN_ID + " integer default 0 , "
			+ COLUMN_SENDER_TYPE + " integer,"
			+ COLUMN_IS_TEMPORARY + " boolean NOT NULL default 0 "
			+ ");";
	
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + CREATE_STATEMENT; 
	
	
	/**
	 * Selector for a single row by id, with the id passed as a string argument; most per-profile
	 * reads, updates and deletes below use it.
	 */
	public static final String WHERE_ID = COLUMN_ID + "=?";
	/**
	 * Leaves the IN list open; deleteProfilesArr appends the ids and the closing parenthesis.
	 */
	public static final String WHERE_ID_IN_START = COLUMN_ID + " IN (";
	public static final String WHERE_STATUS_ID = COLUMN_STATUS_ID + "=?";
	/**
	 * Chosen when the default-status setting is on, so a default row linked to the status counts
	 * like an active one.
	 */
	public static final String WHERE_STATUS_ID_AND_ACTIVE_OR_DEFAULT = COLUMN_STATUS_ID + "=? AND (" + COLUMN_IS_ACTIVE + "=1 OR " + COLUMN_IS_DEFAULT + "=1 )";
	public static final String WHERE_STATUS_ID_AND_ACTIVE = COLUMN_STATUS_ID + "=? AND (" + COLUMN_IS_ACTIVE + "=1 )";
	
	public static final String WHERE_IS_ACTIVE = COLUMN_IS_ACTIVE + "=1";
	public static final String WHERE_IS_WORKING = COLUMN_WORKING_NOW + "=1";
	public static final String WHERE_IS_DEFAULT = COLUMN_IS_DEFAULT + "=1";
	/**
	 * Each filter from here to WHERE_TYPE_HAS_WORKING takes the status type as its only argument
	 * and skips rows flagged temporary.
	 */
	public static final String WHERE_STATUS_TYPE_NOT_TMP = COLUMN_STATUS_TYPE + "=? AND " + COLUMN_IS_TEMPORARY + "=0";
	public static final String WHERE_STATUS_TYPE_NOT_TMP_NOT_WORKING = COLUMN_STATUS_TYPE + "=? AND " + COLUMN_WORKING_NOW + "=0 AND " + COLUMN_IS_TEMPORARY + "=0";
	public static final String WHERE_NOT_DEFAULT_AND_STATUS_TYPE_NOT_TMP = COLUMN_STATUS_TYPE + "=? AND " + COLUMN_IS_DEFAULT + "=0 AND " + COLUMN_IS_TEMPORARY + "=0";
	public static final String WHERE_NOT_DEFAULT_NOT_WORKING_AND_STATUS_TYPE_NOT_TMP = 
			COLUMN_STATUS_TYPE + "=? AND " + COLUMN_IS_DEFAULT + "=0 AND " + COLUMN_WORKING_NOW + "=0 AND " + COLUMN_IS_TEMPORARY + "=0";
	
	public static final String WHERE_TYPE_HAS_WORKING = COLUMN_STATUS_TYPE + "= ? AND " + COLUMN_WORKING_NOW + "=1 AND " + COLUMN_IS_TEMPORARY + "=0";
	
	// status types: 1 = responder, 2 = sender, 3 = keyword
	public static final String WHERE_IS_ACTIVE_NOT_WORKING_SENDER = 
			COLUMN_IS_ACTIVE + "=1 AND " + COLUMN_WORKING_NOW + "=0 AND " + COLUMN_STATUS_TYPE + "=" + 2 + " AND " + COLUMN_IS_TEMPORARY + "=0";
	/**
	 * Unlike the sender filter, the responder and keyword filters do not check working_now, so
	 * rows already working are returned as well.
	 */
	public static final String WHERE_IS_ACTIVE_END_RESPONDER = 
			COLUMN_IS_ACTIVE + "=1 AND " + COLUMN_STATUS_TYPE + "=" + 1 + " AND " + COLUMN_IS_TEMPORARY + "=0";
	public static final String WHERE_IS_ACTIVE_END_KEYWORD = 
			COLUMN_IS_ACTIVE + "=1 AND " + COLUMN_STATUS_TYPE + "=" + 3 + " AND " + COLUMN_IS_TEMPORARY + "=0";
	/**
	 * The single placeholder carries one id, so NOT IN here acts as a not-equal test against that
	 * profile.
	 */
	public static final String WHERE_IS_ACTIVE_END_RESPONDER_EXCLUDE = 
			COLUMN_IS_ACTIVE + "=1 AND " + COLUMN_STATUS_TYPE + "=" + 1 + " AND " + COLUMN_ID + " NOT IN ( ? )" + " AND " + COLUMN_IS_TEMPORARY + "=0";
			
	
	/**
	 * Sorts only on is_default descending, so default rows come first; rows with the same flag
	 * have no guaranteed order among themselves.
	 */
	public static final String ORDER_BY_DEFAULT_AND_ID = COLUMN_IS_DEFAULT + " desc";
	private static final String ORDER_BY_INDEX = COLUMN_ID + " asc";
	
	private static final String[] COLUMNS_ID = { COLUMN_ID };
	private static final String[] COLUMNS_STATUS_ID = {COLUMN_STATUS_ID};
	/**
	 * Projection used by every full-row query; createProfile reads it by the INDEX_ positions, so
	 * its order must match them.
	 */
	public static final String[] COLUMNS_ALL_DATA = {
		COLUMN_ID,
		COLUMN_STATUS_ID,
		COLUMN_STATUS_TYPE,
		COLUMN_IS_ACTIVE,
		COLUMN_START_TIME,
		COLUMN_END_TIME,
		COLUMN_START_DATE,
		COLUMN_END_DATE,
		COLUMN_NEED_ALARM,
		COLUMN_IS_REPEAT,
		COLUMN_REPEAT_ON_0,
		COLUMN_REPEAT_ON_1,
		COLUMN_REPEAT_ON_2,
		COLUMN_REPEAT_ON_3,
		COLUMN_REPEAT_ON_4,
		COLUMN_REPEAT_ON_5,
		COLUMN_REPEAT_ON_6,
		COLUMN_IS_DEFAULT,
		COLUMN_REPEAT_MONTHLY,
		COLUMN_REPEAT_YEARLY,
		COLUMN_LAST_RUN_ID,
		COLUMN_WORKING_NOW,
		COLUMN_SENDER_TYPE,
		COLUMN_IS_TEMPORARY};

	
	/**
	 * The context reaches DbHandler's shared tables and UiConst settings; the database handle is
	 * the one all instance queries and writes run on.
	 */
	private Context _context;
	private SQLiteDatabase _database;
	
	
	public ProfilersTbl(Context context, SQLiteDatabase database) {
		super();
		_context = context;
		_database = database;
	}
	
	/**
	 * Inserts a default profile for the given status inside a transaction and returns the new row
	 * id, or -1 when building or inserting fails. setTransactionSuccessful runs only after the
	 * insert, so a failed insert is rolled back when endTransaction runs in the finally block.
	 * Being static, it can run on a database before any ProfilersTbl exists, and
	 * setDefaultProfileStatus falls back to it when no default row is found.
	 */
	public static long initDefault(SQLiteDatabase database, long statusId) {
		long id = -1;
		try {
			Profile defaultProfile = Profile.createDefaultProfile((int) statusId, 1);
			if (Log.IS_LOG) Log.i(TAG, "initDefault defaultProfile=" + defaultProfile.descString());
			ContentValues values = getContentValuesByProfile(defaultProfile);
			database.beginTransaction();
			id = database.insert(TABLE_NAME, null, values);
			database.setTransactionSuccessful();
			if (Log.IS_LOG) Log.i(TAG, "init Default Profile sucessfull id="+id);
			return id;
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Init Default Statuses exception : " + ex.toString(), ex);
			return -1;
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Returns the profile with the given id, or null when no row matches or the query fails.
	 */
	public Profile getProfileById(long profileId) {
		Cursor cursor = null;
		Profile prof = null;
		if (Log.IS_LOG) Log.i(TAG, "getProfileById profileId=" + profileId);
		
		// With logging on, every lookup first dumps the whole table, a full scan per call.
		if (Log.IS_LOG) DbHandler.getInstance(_context).printTableData(_database, TABLE_NAME);
		
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ALL_DATA, WHERE_ID, new String[] { String.valueOf(profileId) }, null, null, ORDER_BY_INDEX);
			if (cursor != null && cursor.moveToFirst()) {
				// The profile comes back without a Status attached, unlike the ones getProfilers
				// builds.
				prof = createProfile(cursor);
			}
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Error getStatuses", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return prof;
	}
	
	/**
	 * Reads only the status_id column for one profile; -1 signals both a missing row and a failed
	 * query.
	 */
	public static int getStatusIdByProfileId(SQLiteDatabase db, long profileId) {
		int statusId = -1;
		Cursor cursor = null;
		if (Log.IS_LOG) Log.i(TAG, "getStatusIdByProfileId profileId=" + profileId);
		try {
			cursor = db.query(TABLE_NAME, COLUMNS_STATUS_ID, WHERE_ID, new String[] { String.valueOf(profileId) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				statusId = cursor.getInt(0);
			}
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Error getStatusIdByProfileId", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return statusId;
	}
	/**
	 * Active sender profilers that are not working yet.
	 */
	public ArrayList<Profile> getActiveNotWorkingYetSenderProfilers() {
		return getProfilers(WHERE_IS_ACTIVE_NOT_WORKING_SENDER, null, null);
	}
	
	/**
	 * With -1 as the exclusion, the chosen filter depends on the keywords setting: when it is on,
	 * active keyword profiles are returned instead of responder ones. Any other id returns active
	 * responder profiles minus that one. For example, excludeProfileId 7 returns every active,
	 * non-temporary responder whose id is not 7.
	 */
	public ArrayList<Profile> getActiveResponderProfilers(int excludeProfileId) {
		if (excludeProfileId == -1) {
			if (UiConst.getHasKeywords(_context)) {
				return getProfilers(WHERE_IS_ACTIVE_END_KEYWORD, null, null);
			} else {
				return getProfilers(WHERE_IS_ACTIVE_END_RESPONDER, null, null);
			}
		} else {
			return getProfilers(WHERE_IS_ACTIVE_END_RESPONDER_EXCLUDE, new String[] {String.valueOf(excludeProfileId)}, null);
		}
	}
	
	
	/**
	 * Returns true as soon as one matching row exists; the setting is read from the context
	 * argument rather than the stored one. Query errors are logged and reported as false.
	 */
	public boolean hasActiveOrDefaultProfilersByStatus(Context context, int statusId) {
		Cursor cursor = null;
		if (Log.IS_LOG) Log.i(TAG, "hasActiveProfilersByStatus statusId=" + statusId);
		
		String whereStr;
		if (UiConst.getHasDefaultStatus(context)) {
			whereStr = WHERE_STATUS_ID_AND_ACTIVE_OR_DEFAULT;
		} else {
			whereStr = WHERE_STATUS_ID_AND_ACTIVE;
		}
		
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ID, whereStr, new String[] { String.valueOf(statusId) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (Log.IS_LOG) Log.i(TAG, "Found active profile with statusId=" + statusId);
				return true;
			}
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Error hasActiveProfilersByStatus : " + ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return false;
	}
	
	/**
	 * True when a non-temporary profile of the given type is flagged working now; the first
	 * matching id is logged only.
	 */
	public boolean hasWorkingNow(int profileType) {
		Cursor cursor = null;
		if (Log.IS_LOG) Log.i(TAG, "hasWorkingNowKeywordResponder profileType=" + profileType);
		
		try {
			
			cursor = _database.query(TABLE_NAME, COLUMNS_ID, WHERE_TYPE_HAS_WORKING, new String[] {String.valueOf(profileType)}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (Log.IS_LOG) Log.i(TAG, "hasWorkingNowKeywordResponder id=" + cursor.getInt(0));
				return true;
			}
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Error hasWorkingNowKeywordResponder : " + ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return false;
	}
	
	/**
	 * Every row, temporary and default ones included, sorted by id, each with its Status attached.
	 */
	public ArrayList<Profile> getAllProfiles() {
		return getProfilers(null, null, ORDER_BY_INDEX);
	}
	
	/**
	 * Passes withKeywordOnly, so working profiles whose status has no match for the keyword are
	 * dropped. For example, with working profiles on statuses 5 and 7 where only status 5 matches
	 * the keyword, the list holds just the first profile.
	 */
	public ArrayList<Profile> getWorkingProfilersByKeyword(String keyword) {
		return getProfilers(WHERE_IS_WORKING, null, null, true, keyword);
	}
	
	private ArrayList<Profile> getProfilers(String whereStr, String[] whereArgs, String orderBy) {
		return getProfilers(whereStr, whereArgs, orderBy, false, null);
	}
	
	/**
	 * Runs the query, builds each Profile and attaches its Status, looked up by plain id when no
	 * keyword is given and by id plus trimmed keyword otherwise. A null cursor gives an empty
	 * list; an exception mid-loop is logged and the rows gathered so far are still returned.
	 */
	private ArrayList<Profile> getProfilers(String whereStr, String[] whereArgs, String orderBy, boolean withKeyworkOnly, String keyword) {
		ArrayList<Profile> result = new ArrayList<Profile>();
		Cursor cursor = null;
		if (Log.IS_LOG) Log.i(TAG, "getProfilers selection=" + whereStr + " withKeywordOnly=" + withKeyworkOnly + " keyword=" + keyword);
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ALL_DATA, whereStr, whereArgs, null, null, orderBy);
			if (cursor == null) {
				if (Log.IS_LOG) Log.i(TAG, "Profile not found.");
				return result;
			}
			
			// Fetched once before the loop, so each row costs a single status lookup.
			StatusesTbl statusesTbl = DbHandler.getInstance(_context).getStatusesTbl();
			
			while (cursor.moveToNext()) {
				Profile prof = createProfile(cursor);
				
				Status status;
				// TextUtils.isEmpty is true for both null and "", so either leads to the plain id
				// lookup; a keyword such as " hi " is matched as "hi".
				if (TextUtils.isEmpty(keyword)) {
					status = statusesTbl.getStatus(prof.getStatusId());
				} else {
					status = statusesTbl.getStatusWithKeyword(prof.getStatusId(), keyword.trim());
				}
				
				// Without withKeyworkOnly, a profile whose status lookup returned null is still
				// added, carrying a null status.
				if (status == null && withKeyworkOnly) {
					if (Log.IS_LOG) Log.i(TAG, "not found status for : id=" + prof.getStatusId() + " and keyword=" + keyword);
					continue;
				}
				
				prof.setStatus(status);
				
				result.add(prof);
				if (Log.IS_LOG) Log.i(TAG, "next : " + prof.descString());
			}
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Error getProfilers", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns the ids of non-temporary, not-working profiles of one status type. withDefault true
	 * uses a filter that ignores is_default, so default rows appear alongside the rest; false
	 * excludes them. An empty list covers no matches, a null cursor and a failed query alike.
	 */
	public ArrayList<Long> getAllNotWorkingProfilersIds(int statusType, boolean withDefault) {
		ArrayList<Long> result = new ArrayList<Long>();
		Cursor cursor = null;

		String where;
		if (withDefault) {
			where = WHERE_STATUS_TYPE_NOT_TMP_NOT_WORKING;
		} else {
			where = WHERE_NOT_DEFAULT_NOT_WORKING_AND_STATUS_TYPE_NOT_TMP;
		}
		
		if (Log.IS_LOG) Log.i(TAG, "getAllProfiles where=" + where);
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ID, where, new String[] {String.valueOf(statusType)}, null, null, null);
			if (cursor == null) {
				return result;
			}
			
			while (cursor.moveToNext()) {
				long nextId = cursor.getLong(0);
				if (Log.IS_LOG) Log.i(TAG, "nextId=" + nextId);
				result.add(nextId);
			}
			
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Error getProfilers", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	
	
	
	/**
	 * Reads the row the cursor is on, so the caller must have positioned it and used the
	 * COLUMNS_ALL_DATA projection. Flags count as true only when the stored value is exactly 1;
	 * any other value reads as false. The Status is not set here.
	 */
	public static Profile createProfile(Cursor cursor) {
		int id = cursor.getInt(INDEX_ID);
		int statusId = cursor.getInt(INDEX_STATUS_ID);
		int type = cursor.getInt(INDEX_STATUS_TYPE);
		int isActive = cursor.getInt(INDEX_IS_ACTIVE);
		String startTime = cursor.getString(INDEX_START_TIME);
		String endTime = cursor.getString(INDEX_END_TIME);
		String startDate = cursor.getString(INDEX_START_DATE);
		String endDate = cursor.getString(INDEX_END_DATE);
		int needAlarm = cursor.getInt(INDEX_NEED_ALARM);
		int isRepeat = cursor.getInt(INDEX_IS_REPEAT);
		int repeatOn0 = cursor.getInt(INDEX_REPEAT_ON_0);
		int repeatOn1 = cursor.getInt(INDEX_REPEAT_ON_1);
		int repeatOn2 = cursor.getInt(INDEX_REPEAT_ON_2);
		int repeatOn3 = cursor.getInt(INDEX_REPEAT_ON_3);
		int repeatOn4 = cursor.getInt(INDEX_REPEAT_ON_4);
		int repeatOn5 = cursor.getInt(INDEX_REPEAT_ON_5);
		int repeatOn6 = cursor.getInt(INDEX_REPEAT_ON_6);
		int isDefault = cursor.getInt(INDEX_IS_DEFAULT);
		int repeatMonthly = cursor.getInt(INDEX_REPEAT_MONTHLY);
		int repeatYearly = cursor.getInt(INDEX_REPEAT_YEARLY);
		int lastRunId = cursor.getInt(INDEX_LAST_RUN_ID);
		int workingNow = cursor.getInt(INDEX_WORKING_NOW);
		int senderType = cursor.getInt(INDEX_SENDER_TYPE);
		boolean isTmp = cursor.getInt(INDEX_IS_TEMPORARY) == 1;
		
		Profile prof = new Profile(id, statusId, type, 
				startTime, endTime, startDate, endDate, 
				isActive == 1, needAlarm == 1, isRepeat == 1, isDefault == 1);
		prof.setRepeatByDays(repeatOn0 == 1, repeatOn1 == 1, repeatOn2 == 1, repeatOn3 == 1, repeatOn4 == 1, repeatOn5 == 1, repeatOn6 == 1);
		prof.setRepeatMonthly(repeatMonthly == 1);
		prof.setRepeatYearly(repeatYearly == 1);
		prof.setRunId(lastRunId);
		prof.setWorkingNow(workingNow == 1);
		prof.setSenderType(senderType);
		prof.setIsTemporary(isTmp);
		
		return prof;
	}
	
	
	/**
	 * No selection, so every row, default and temporary ones included, is cleared in both flags.
	 */
	public void setAllNotActiveAndNotWorking() {
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_IS_ACTIVE, false);
			values.put(COLUMN_WORKING_NOW, false);
			int count = _database.update(TABLE_NAME, values, null, null);
			if (Log.IS_LOG) Log.i(TAG, "setAllNotActive count=" + count);
			
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "setAllNotActive exception : " + ex.toString());
		}
	}
	
	
	/**
	 * Updates only is_active for one id; a missing id changes nothing and raises no error.
	 */
	public void setActive(int profileId, boolean isActive) {
		
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_IS_ACTIVE, isActive);
			_database.update(TABLE_NAME, values, WHERE_ID, new String[] {String.valueOf(profileId)});
			
			if (Log.IS_LOG) Log.i(TAG, "update profile id " + profileId + " active state to " + isActive);
			
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Set active profile exception : " + ex.toString());
		}
	}
	
	/**
	 * Updates only working_now, leaving is_active alone, so a profile can be active but not
	 * working or the reverse.
	 */
	public void setWorking(int profileId, boolean isWorking) {
		
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_WORKING_NOW, isWorking);
			_database.update(TABLE_NAME, values, WHERE_ID, new String[] {String.valueOf(profileId)});
			
			if (Log.IS_LOG) Log.i(TAG, "update profile id " + profileId + " workingNow=" + isWorking);
			
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Set active profile exception : " + ex.toString());
		}
	}
	
	/**
	 * Deletes every profile whose status_id is found among the ids of the statuses table rows of
	 * the given type, using a subquery. The type is an int, so it is inlined into the SQL text.
	 */
	public void removeByType(int type) {
		
		String where = COLUMN_STATUS_ID + " IN ( " +
				"SELECT id" + 
				" from statuses" + 
				" where type = " + type +
				" )";
		
		try {
			int raws = _database.delete(TABLE_NAME, where, null);
			if (Log.IS_LOG) Log.i(TAG, "update profile where=" + where + " raws=" + raws);
			
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Set active profile exception : " + ex.toString());
		}
	}
	
	/**
	 * Done as one UPDATE that adds 1 in SQL, so no value is read first; last_run_id 4 becomes 5.
	 * Unlike most writers here, SQL errors propagate to the caller.
	 */
	public void incrementRunId(long profileId) {
		if (Log.IS_LOG) Log.i(TAG, "incrementRunId profileId=" + profileId);
		String query = "UPDATE " + TABLE_NAME + " SET " + COLUMN_LAST_RUN_ID + "=" + COLUMN_LAST_RUN_ID + "+1 WHERE " + COLUMN_ID + "=?";
		_database.execSQL(query, new String[] {String.valueOf(profileId)});
	}
	
	/**
	 * An id of -1 marks a profile not yet stored and goes to createNewProfile, whose new id is not
	 * written back to the profile. Other ids update that row's settings but leave working_now,
	 * last_run_id and is_temporary as they were.
	 */
	public void save(Context context, Profile profile) {
		if (Log.IS_LOG) Log.i(TAG, "saveSendTimeAndActivate : " + profile.descString());
		if (profile.getId() == -1) {
			createNewProfile(context, profile);
			
		} else {
			if (Log.IS_LOG) Log.i(TAG, "update existing profile");
			ContentValues values = new ContentValues();
			
			values.put(COLUMN_STATUS_ID, profile.getStatusId());
			values.put(COLUMN_STATUS_TYPE, profile.getStatusType());
			values.put(COLUMN_IS_ACTIVE, profile.isActive());
			
			values.put(COLUMN_NEED_ALARM, profile.getHasAlarm());
			addRepeatOnDaysValues(values, profile);
			addTimeAndDateValues(values, profile);
			values.put(COLUMN_REPEAT_MONTHLY, profile.getRepeatMonthly());
			values.put(COLUMN_REPEAT_YEARLY, profile.getRepeatYearly());
			
			values.put(COLUMN_IS_DEFAULT, profile.getIsDefault());
			values.put(COLUMN_SENDER_TYPE, profile.getSenderType());
			
			_database.update(TABLE_NAME, values, WHERE_ID, new String[] {String.valueOf(profile.getId())});
		}
	}
	
	/**
	 * When a default row exists, every row with is_default=1 gets the new status; otherwise a
	 * fresh default row is inserted for that status.
	 */
	public void setDefaultProfileStatus(int statusId) {
		if (Log.IS_LOG) Log.i(TAG, "setDefaultProfileStatus statusId=" + statusId);
		if (getDefaultProfileId() > -1) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_STATUS_ID, statusId);
			_database.update(TABLE_NAME, values, WHERE_IS_DEFAULT, null);
			if (Log.IS_LOG) Log.i(TAG, "update current defailt profile to statusId=" + statusId);
		} else {
			initDefault(_database, statusId);
		}
	}
	
	/**
	 * Inserts the profile's fields as a new row and returns the id SQLite assigns, or -1 when the
	 * insert fails.
	 */
	public long createNewProfile(Context context, Profile profile) {
		long id = -1;
		try {
			ContentValues values = getContentValuesByProfile(profile);
			
			id = _database.insert(TABLE_NAME, null, values);
			if (Log.IS_LOG) Log.i(TAG, "create profile id=" + id);
			
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Create New Profile exception : " + ex.toString());
			id = -1;
		}
		return id;
	}
	
	/**
	 * Shared insert mapping; unlike the update branch of save, it also writes is_temporary and
	 * working_now, so new rows take those from the profile.
	 */
	private static ContentValues getContentValuesByProfile(Profile profile) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS_ID, profile.getStatusId());
		values.put(COLUMN_STATUS_TYPE, profile.getStatusType());
		values.put(COLUMN_IS_ACTIVE, profile.isActive());
		values.put(COLUMN_NEED_ALARM, profile.getHasAlarm());
		values.put(COLUMN_REPEAT_MONTHLY, profile.getRepeatMonthly());
		values.put(COLUMN_REPEAT_YEARLY, profile.getRepeatYearly());
		addRepeatOnDaysValues(values, profile);
		addTimeAndDateValues(values, profile);
		
		values.put(COLUMN_IS_DEFAULT, profile.getIsDefault());
		values.put(COLUMN_SENDER_TYPE, profile.getSenderType());
		values.put(COLUMN_IS_TEMPORARY, profile.getIsTemporary());
		values.put(COLUMN_WORKING_NOW, profile.isWorkingNow());
		return values;
	}
	
	/**
	 * Fills the seven per-day flags, stored in columns repeat_0 to repeat_6, plus the weekly flag
	 * kept in is_repeat.
	 */
	private static void addRepeatOnDaysValues(ContentValues values, Profile profile) {
		values.put(COLUMN_REPEAT_ON_0, profile.getRepeatByDay(Profile.IND_REPEAT_ON_0));
		values.put(COLUMN_REPEAT_ON_1, profile.getRepeatByDay(Profile.IND_REPEAT_ON_1));
		values.put(COLUMN_REPEAT_ON_2, profile.getRepeatByDay(Profile.IND_REPEAT_ON_2));
		values.put(COLUMN_REPEAT_ON_3, profile.getRepeatByDay(Profile.IND_REPEAT_ON_3));
		values.put(COLUMN_REPEAT_ON_4, profile.getRepeatByDay(Profile.IND_REPEAT_ON_4));
		values.put(COLUMN_REPEAT_ON_5, profile.getRepeatByDay(Profile.IND_REPEAT_ON_5));
		values.put(COLUMN_REPEAT_ON_6, profile.getRepeatByDay(Profile.IND_REPEAT_ON_6));
		values.put(COLUMN_IS_REPEAT, profile.getRepeateWeekly());
	}
	
	/**
	 * Times and dates are stored as the strings Profile supplies, with no parsing here.
	 */
	private static void addTimeAndDateValues(ContentValues values, Profile profile) {
		values.put(COLUMN_START_TIME, profile.getStartTimeStr());
		values.put(COLUMN_START_DATE, profile.getStartDate());
		values.put(COLUMN_END_TIME, profile.getEndTimeStr());
		values.put(COLUMN_END_DATE, profile.getEndDate());
	}
	
	
	/**
	 * Deletes the profile row, then the settings linked to its id; settings are removed even when
	 * no profile row matched. If the first delete throws, the settings delete is skipped.
	 */
	public void deleteProfile(Context context, int profilersId) {
		if (Log.IS_LOG) Log.i(TAG, "deleteProfile id=" + profilersId);
		try {
			int rows = _database.delete(TABLE_NAME, WHERE_ID, new String[] {String.valueOf(profilersId)});
			if (Log.IS_LOG) Log.i(TAG, "deleteProfile rows=" + rows);
			// remove the profile's settings too
			SettingsTbl settingsTbl = DbHandler.getInstance(context).getSettingsTbl();
			settingsTbl.deleteByProfileId(profilersId);
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Delete Profile exception : " + ex.toString());
		}
	}
	
	/**
	 * Returns early for null or empty input, which would otherwise leave the IN list with nothing
	 * between its parentheses. The list text comes from DbHandler.getInArgs and goes into the SQL
	 * without arguments; errors from the delete reach the caller.
	 */
	public void deleteProfilesArr(ArrayList<Long> profilersIds) {
		if (profilersIds == null || profilersIds.size() == 0) {
			if (Log.IS_LOG) Log.i(TAG, "deleteProfilesArr : no profilers ids for delete. Return.");
			return;
		}
		String where = WHERE_ID_IN_START + DbHandler.getInArgs(profilersIds) + ")";
		if (Log.IS_LOG) Log.i(TAG, "deleteProfilesArr where=" + where);

		int raws = _database.delete(TABLE_NAME, where, null);
		if (Log.IS_LOG) Log.i(TAG, "deleteProfilesArr : the number of rows affected="+raws);
	}
	
	/**
	 * Deletes all profiles linked to one status and logs how many rows went.
	 */
	public void deleteProfilersByStatus(int statusId) {
		if (Log.IS_LOG) Log.i(TAG, "deleteProfilersByStatus statusId=" + statusId);
		
		try {
			int raws = _database.delete(TABLE_NAME, WHERE_STATUS_ID, new String[] {String.valueOf(statusId)});
			if (Log.IS_LOG) Log.i(TAG, "Deleted " + raws + " rows");
			
		} catch (Exception ex) {
			if (Log.IS_LOG) Log.e(TAG, "Delete Profile exception : " + ex.toString());
		}
	}
	
	/**
	 * Stores times as hour:minute without zero padding, so 9 and 5 become "9:5". A negative hour
	 * or minute leaves that column unchanged.
	 */
	public void saveRespondTimesTipe(int profileId, int startHour, int startMinute, int endHour, int endMinute) {
		ContentValues values = new ContentValues();
		if (startHour >= 0 && startMinute >= 0) {
			values.put(COLUMN_START_TIME, startHour + ":" + startMinute);
		}
		if (endHour >= 0 && endMinute >= 0) {
			values.put(COLUMN_END_TIME, endHour + ":" + endMinute);
			
		}
		_database.update(TABLE_NAME, values, WHERE_ID, new String[] {String.valueOf(profileId)});
		if (Log.IS_LOG) Log.i(TAG, "saveSendTimeAndActivate : profile id " + profileId + " startTime " + startHour + ":" + startMinute + " endTime " + endHour + ":" + endMinute);
	}
	
	/**
	 * Time.set uses the device's current time zone, and Time.month runs 0 to 11; both are passed
	 * to Utils.getDateString as Time supplies them.
	 */
	public void saveStartDate(int profileId, long timeInMillis) {
		if (Log.IS_LOG) Log.i(TAG, "saveStartTime id=" + profileId + " timeMillis=" + new Date(timeInMillis).toString());
		final Time time = new Time();
		time.set(timeInMillis);
		ContentValues values = new ContentValues();
		values.put(COLUMN_START_DATE, Utils.getDateString(time.monthDay, time.month, time.year));
		_database.update(TABLE_NAME, values, WHERE_ID, new String[] {String.valueOf(profileId)});
		if (Log.IS_LOG) Log.i(TAG, "saveSendTimeAndActivate : profile id " + profileId + " senderTime " + time.format2445());
	}
	
	/**
	 * Both dates are stored as empty strings rather than NULL, so readers get "" back from the
	 * cursor.
	 */
	public void clearDates(int profileId) {
		if (Log.IS_LOG) Log.i(TAG, "clearDates for profile=" + profileId);
		ContentValues values = new ContentValues();
		values.put(COLUMN_START_DATE, "");
		values.put(COLUMN_END_DATE, "");
		_database.update(TABLE_NAME, values, WHERE_ID, new String[] {String.valueOf(profileId)});
	}
	
	/**
	 * Applies whatever columns the caller put in values to one row; no validation happens here.
	 */
	public void updateProfile(int profileId, ContentValues values) {
		if (Log.IS_LOG) Log.i(TAG, "updateProfile profile id=" + profileId);
		_database.update(TABLE_NAME, values, WHERE_ID, new String[] {String.valueOf(profileId)});
	}
	
	/**
	 * Returns the id of the first default row the query yields, or -1 when none exists or the
	 * query fails. INDEX_ID is 0, which matches the single column in this projection.
	 */
	public int getDefaultProfileId() {
		int result = -1;
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ID, WHERE_IS_DEFAULT, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(INDEX_ID);
				if (Log.IS_LOG) Log.i(TAG, "DefaultProfileId id=" + result);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getDefaultProfileId exception : " + e.toString(), e);
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns the status_id of the first default row, or -1 when none is found or the query fails.
	 */
	public int getDefaultProfileStatusId() {
		int result = -1;
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_STATUS_ID, WHERE_IS_DEFAULT, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(0);
				if (Log.IS_LOG) Log.i(TAG, "DefaultProfileStatusId id=" + result);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "DefaultProfileStatusId exception : " + e.toString(), e);
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
