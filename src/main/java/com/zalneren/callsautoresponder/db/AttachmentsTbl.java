/*
 * Reads and writes the SQLite table of attachments, where each row links a type, a file name and a
 * URL to a message id. One static insert takes an explicit database, so rows can be added before
 * an instance exists; the instance methods use the database passed to the constructor. Each method
 * catches exceptions and logs them. Failure shows up as -1 from inserts, null from the query and
 * false from deletes.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class AttachmentsTbl {
	
	private static final String TAG = "AttachmentsTbl";
	
	public static final String TABLE_NAME = "attachments";
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_FILE_NAME = "file_name";
	public static final String COLUMN_URL = "url";
	
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + 
		COLUMN_ID + " integer primary key autoincrement, " +		
		COLUMN_MESSAGE_ID + " integer, " +
		COLUMN_TYPE +  " integer, " +
		COLUMN_FILE_NAME + " varchar(80), " +
		COLUMN_URL + " varchar(300)" +
	");";
	
	/**
	 * The order must match the INDEX_ constants below, because rows are read by cursor position
	 * and not by column name.
	 */
	private static final String[] COLUMNS_DATA = {COLUMN_ID, COLUMN_MESSAGE_ID, COLUMN_TYPE, COLUMN_FILE_NAME, COLUMN_URL};
	
	private static final String WHERE_ID = COLUMN_ID+"=?";
	private static final String WHERE_MESSAGE_ID = COLUMN_MESSAGE_ID +"=?";
	private static final String ORDER_BY_INDEX = COLUMN_ID + " asc";
	
	private final static int INDEX_ID 			= 0;	
	private final static int INDEX_MESSAGE_ID 	= 1;
	private final static int INDEX_TYPE 		= 2;
	private final static int INDEX_FILE_NAME 	= 3;
	private final static int INDEX_URL 			= 4;
	
	private SQLiteDatabase _database;

	public AttachmentsTbl(SQLiteDatabase database) {
		_database = database;
	}
	
	/**
	 * Add new file to attachments
	 * @param message_id
	 * @param type
	 * @param fileName
	 * @param url
	 * @return
	 */
	public long addNewAttachment(int message_id, int type, String fileName, String url) {
		// Widens the int message id to long and uses this instance's database.
		return addNewAttachment(_database, message_id, type, fileName, url);
	}
	
	/**
	 * Add new file to attachments
	 * @param database
	 * @param message_id
	 * @param type
	 * @param fileName
	 * @param url
	 * @return
	 */
	static public long addNewAttachment(SQLiteDatabase database, long message_id, int type, String fileName, String url) {
		long id = -1;
		// Rows are written only for a non-negative message id and a non-empty URL; otherwise
		// nothing is inserted and -1 is returned. The file name may be null.
		if (message_id >= 0 && !TextUtils.isEmpty(url)) {
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN_MESSAGE_ID, message_id);
				values.put(COLUMN_TYPE, type);
				values.put(COLUMN_FILE_NAME, fileName);
				values.put(COLUMN_URL, url);
				// SQLiteDatabase.insert returns -1 on failure itself; the catch below covers
				// exceptions thrown while building or inserting.
				id = database.insert(TABLE_NAME, null, values);
				if (Log.IS_LOG) 
					Log.i(TAG, "add attachment " + id + " url " + url + " to message " + message_id + " type " + type + " file name " + fileName);					
			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, "Add Attachment exception : " + e.toString());
				id = -1;
			}
		}
		return id;		
	}
	
	/**
	 * Get all attachments for message message_id
	 * @param message_id
	 * @return
	 */
	public ArrayList<Attachment> getAttachmentsByMessageId(int message_id) {
		ArrayList<Attachment> attachments = null;
		// A negative id returns null without a query, the same result as a failed query; a valid
		// id with no rows returns an empty list.
		if (message_id < 0) {
			return null;
		}
		Cursor cursor = null;
		String[] whereArgs = { String.valueOf(message_id) };
		try {
			// Sorting by the autoincrement id keeps attachments in insertion order.
			cursor = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_MESSAGE_ID, whereArgs, null, null, ORDER_BY_INDEX);
			if (cursor == null)
				return null;
			attachments = new ArrayList<Attachment>();
			int id;
			Attachment attachment;
			while (cursor.moveToNext()) {
				id = cursor.getInt(INDEX_ID);
				String url = cursor.getString(INDEX_URL);
				int type = cursor.getInt(INDEX_TYPE);
				String fileName = cursor.getString(INDEX_FILE_NAME);
				// The constructor takes the URL before the file name, unlike the column order.
				attachment = new Attachment(id, url, fileName, type);
				attachments.add(attachment);
			}
		} catch (Exception e) {
			// A partly filled list is dropped on error, so callers never get a partial result.
			attachments = null;
			if (Log.IS_LOG) Log.e(TAG, "Error getAttachmentsByMessageId " + message_id, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return attachments;
	}
	
	/**
	 * Delete one attachment by id
	 * @param id
	 * @return
	 */
	public boolean deleteAttachment(int id) {
		if (Log.IS_LOG) Log.i(TAG, "deleteAttachment id " + id);
		boolean res = false;
		if (id >= 0) {
			try {
				String whereArgs[] = { String.valueOf(id) };
				_database.delete(TABLE_NAME, WHERE_ID, whereArgs);
				// Set to true whenever delete does not throw, even when no row matched the id.
				res = true;
			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, "Delete Attachment " + id + " exception : " + e.toString());
			}
		}
		return res;
	}
	
	/**
	 * Delete attachments for message id
	 * @param message_id
	 * @return
	 */
	public boolean deleteAllAttachmentsByMessageId(int message_id) {
		if (Log.IS_LOG) Log.i(TAG, "deleteAllAttachmentsByMessageId " + message_id);
		boolean res = false;
		if (message_id >= 0) {
			try {
				String whereArgs[] = { String.valueOf(message_id) };
				_database.delete(TABLE_NAME, WHERE_MESSAGE_ID, whereArgs);
				// Also true when the message had no attachments.
				res = true;
			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, "Delete Attachment for message " + message_id + " exception : " + e.toString());
			}
		}
		return res;
	}

}
