/*
 * Records which phone numbers have had a response for a given status, in a responses table, so
 * callers can check whether a number/status pair is already present. All methods work through the
 * one database handle given to the constructor. insertResponse adds a pair, isRespond tests
 * whether at least one matching row exists, and deleteByStatus clears every pair for a status,
 * after which isRespond returns false for that status.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.utils.Log;

public class ResponseListTbl {
    static private final String TAG = "ResponseListTbl";

    // Database table
    public static final String TABLE_NAME = "responses";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_STATUS_ID = "status_id";
    /**
     * insertResponse writes no value here, so the rows it adds hold NULL in this column.
     */
    public static final String COLUMN_TIME = "time";

    public static final String CREATE_TABLE = "create table "
        + TABLE_NAME
        + "("
        + COLUMN_ID
        + " integer primary key autoincrement, "
        + COLUMN_NUMBER
        + " VARCHAR(50), "
        + COLUMN_STATUS_ID
        + " integer, "
        + COLUMN_TIME
        + " long "
        + ");";

    /**
     * An existence check needs only one column, so just the id is fetched.
     */
    private static final String[] COLUMNS_ID = {COLUMN_ID};
    private static final String[] COLUMNS_ALL = {COLUMN_ID, COLUMN_NUMBER, COLUMN_STATUS_ID, COLUMN_TIME};

    private static final int INDEX_ALL_ID = 0;
    private static final int INDEX_ALL_NUMBER = 1;
    private static final int INDEX_ALL_STATUS_ID = 2;
    private static final int INDEX_ALL_TIME = 3;

    /**
     * status_id has integer affinity, so SQLite compares the bound string form of the status
     * numerically and "5" matches a stored 5.
     */
    private static final String WHERE_NUMBER_AND_STATUS = COLUMN_NUMBER + "=? AND " + COLUMN_STATUS_ID + "=? ";
    private static final String WHERE_STATUS_ID = COLUMN_STATUS_ID + "=?";

    private Context _context;
    private SQLiteDatabase _database;

    public ResponseListTbl( Context context, SQLiteDatabase database ) {
        _context = context;
        _database = database;
    }

    /**
     * Insert response in table
     * @param number response to that number was sent
     * @param statusId - status id of response
     */
    public void insertResponse( String number, int statusId ) {
        ContentValues updateValues = new ContentValues();
        updateValues.put( COLUMN_NUMBER, number );
        updateValues.put( COLUMN_STATUS_ID, statusId );

        _database.insert( TABLE_NAME, null, updateValues );
        if ( Log.IS_LOG ) {
            Log.i( TAG, "insert response to " + number + " status " + statusId );
        }
    }

    /**
     * Delete by status id
     * @param statusId - status id
     */
    public void deleteByStatus( int statusId ) {
        // For example, deleteByStatus(3) removes every number recorded for status 3, so
        // isRespond(number, 3) then returns false for all of them. Errors are logged and
        // swallowed.
        try {
            _database.delete( TABLE_NAME, WHERE_STATUS_ID, new String[] {String.valueOf( statusId )} );

            if ( Log.IS_LOG ) {
                Log.i( TAG, "delete responses by status id " + statusId );
            }
        } catch ( Exception ex ) {
            if ( Log.IS_LOG ) {
                Log.e( TAG, "Delete Responses exception : " + ex.toString() );
            }
        }
    }

    /**
     * Is response by number and status exist in database
     * @param number - phone number
     * @param statusId - status id
     * @return true if exist otherwise false
     */
    public boolean isRespond( String number, int statusId ) {
        Cursor cursor = null;
        try {
            // select
            cursor = _database.query( TABLE_NAME, COLUMNS_ID,
                                      WHERE_NUMBER_AND_STATUS,
                                      new String[] { number, String.valueOf( statusId ) },
                                      null,
                                      null,
                                      null );

            // A null cursor, like an exception below, is treated as no record and gives false.
            if ( cursor == null ) {
                return false;
            }
            // moveToFirst succeeds only when at least one row matched both the number and the
            // status.
            if ( cursor.moveToFirst() ) {
                return true;
            }

        } catch ( Exception ex ) {
            if ( Log.IS_LOG ) {
                Log.e( TAG, "isRespond exception : " + ex.toString() );
            }
            return false;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
        return false;
    }

}
