/*
 * Stores timestamped log strings in a SQLite table, keeps it near MAX_DB_SIZE rows, and can dump
 * every row to a UTF-8 text file. The constructor counts the existing rows once. After that,
 * insertLog tracks the count in memory, and when the count reaches the cap, deleteLogs removes the
 * oldest batch and recounts from the database. flashDbToFile writes each row as the Date string of
 * its timestamp followed by its text, and reports success or failure through About.showMessage.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponderlib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsTbl {
	
	private static final String TAG = "LemiLogs";
	
	public static final String TABLE_NAME = "logs";
	
	public static final String COLUMN_DATE = "date";   //long
	public static final String COLUMN_LOGS = "logs";   //string
	
	public static final String CREATE_TABLE = "create table "
			+ TABLE_NAME + "(" 
			+ COLUMN_DATE + " long, "
			+ COLUMN_LOGS + " text );";
	
	public static final String[] COLUMNS_ALL = {
		COLUMN_DATE, COLUMN_LOGS
	};

	private static final String FILE_NAME = "LemiLogs.txt";
	
	//deleting count of logs after db size exided the maximum 
	private static final int DELETE_COUNT = 50; 
	
	//maximum row count before the oldest logs are deleted
	private static final long MAX_DB_SIZE = 20000; 
	/**
	 * In-memory row count. The constructor seeds it, and each trim resets it. insertLog raises it
	 * without querying, so rows added to the table by other objects are not counted.
	 */
	private int rowCount;
	
	private SQLiteDatabase _database;
	
	public LogsTbl(SQLiteDatabase db) {
		_database = db;
		rowCount = getRowCount();
	}
	
	public void insertLog(String log) {
		
		// Trim happens before the insert. For example, at 20000 rows the oldest batch is removed
		// first and then the new row is added, so the table stays close to the cap.
		if(rowCount >= MAX_DB_SIZE) {
			deleteLogs();
		}
		
		insertLogData(log);
		rowCount ++;
	}
	
	public boolean flashDbToFile() {
		
		boolean res = false;
		OutputStreamWriter out = null;
		Cursor cursor = null;
		
		try {
			
			// If the application folder cannot be resolved, a fixed sdcard folder is used instead.
			File path = FileUtils.getApplicationFolder("logs", -1);
			if(path == null) {
				path = new File("/mnt/sdcard");
			}
			File logFile = new File(path, LogsTbl.FILE_NAME);
			// The old file is removed so each dump holds only the current rows. If createNewFile
			// then returns false, the error message is shown and nothing is written.
			if (logFile.exists()) {
				logFile.delete();
			}
			
			if(logFile.createNewFile()) {
				out = new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8");
				// No selection or ordering is given, so rows are written in whatever order SQLite
				// returns them.
				cursor = _database.query(
						LogsTbl.TABLE_NAME, 
						LogsTbl.COLUMNS_ALL, 
						null, null, null, null, null);
				if(cursor != null) {
					StringBuilder sb = new StringBuilder();
					new SimpleDateFormat("HH:mm dd MMM yy");
					while(cursor.moveToNext()) {
						long date = cursor.getLong(0);
						sb.append(new Date(date).toString());
						sb.append(" ").append(cursor.getString(1));
						sb.append(UiConst.NEW_LINE);
						out.write(sb.toString());
						// Clearing the buffer makes each write hold exactly one row.
						sb.delete(0, sb.length());
					}
				}
				// The result is true even when the cursor is null, which leaves an empty file.
				res = true;
			} else {
				About.showMessage(R.string.flash_log_error);
			}
		} catch (Exception e) {
			Log.e(TAG, "flashDbToFile exception=" + e.getMessage());
			About.showMessage(R.string.flash_log_error);
		} finally {
			// Runs on both success and failure, closing the cursor and then the writer. A failure
			// while closing is ignored.
			if(cursor != null) {
				cursor.close();
			}
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					//nothing
				}
			}
		}
		
		// The success message comes only after the file and cursor are closed.
		if(res) {
			About.showMessage(R.string.flash_log_sucess);
		}
		
		return res;
	}
	
	/**
	 * 
	 * return db row count. 
	 */
	private int getRowCount() {
		
		 int count = 0;
		 // The count comes from fetching every row and reading the cursor's size. Any failure
		 // leaves the count at 0.
		 String countQuery = "SELECT  * FROM " + LogsTbl.TABLE_NAME;
		 
 	     Cursor cursor = null;
 	     try {
 	         cursor = _database.rawQuery(countQuery, null);
 	         
 	         if(cursor != null) {
 	        	 count = cursor.getCount();
 	         }
 	     } catch (Exception e) {
 	    	 Log.e(TAG, "isDbSizeExidedMax Exception=" + e.getMessage());
 	     } finally {
 	    	 if (cursor != null) {
 	    		 cursor.close();
 	    	 }
 	     }
 	     
 	     return count;
	}
	
	private void insertLogData(String log) {
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_DATE, System.currentTimeMillis());
		cv.put(COLUMN_LOGS, log);
		_database.insert(TABLE_NAME, null, cv);
	}
	
	private void deleteLogs() {
		
		// The subquery takes the dates of the DELETE_COUNT oldest rows, sorted by date ascending,
		// and the outer DELETE removes rows with those dates.
		String deleteQuery = "DELETE FROM " + TABLE_NAME + 
		" WHERE " + COLUMN_DATE + " IN ("
		+ "SELECT " + COLUMN_DATE + " FROM " + TABLE_NAME + " ORDER BY " + COLUMN_DATE + 
		" LIMIT " + DELETE_COUNT + ");";
		
		try {
			_database.execSQL(deleteQuery);
		} catch (Exception e) {
			Log.e(TAG, "deleteLogs Exception=" + e.getMessage());
		}
		
		// The count is re-read from the table rather than reduced by a fixed amount, because the
		// delete may have thrown and been caught.
		rowCount = getRowCount();
	}
}
