/*
 * Keeps a messages table in SQLite, where each row holds a type, a text and a status id, and
 * provides the schema string plus methods that read, update, delete and insert rows by row id. An
 * instance works through the one database handle given to its constructor. The static insert
 * overload takes its own handle, so a row can be inserted without an instance. updateDefault
 * rewrites rows 1 to n from a string array resource inside one transaction, so it relies on those
 * rows already existing. Reads map columns by position through the INDEX_ constants.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class MessagesTbl {
    static private final String TAG = "MessagesTbl";

    /**
     * Positions within COLUMNS_ALL, not table column numbers; reordering that array means
     * renumbering these.
     */
    private static final int INDEX_TYPE = 0;
    private static final int INDEX_MESSAGE = 1;
    private static final int INDEX_STATUS_ID = 2;

    // Database table
    public static final String TABLE_NAME = "messages";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_MESSAGE = "_message";
    public static final String COLUMN_STATUS_ID = "_statusId";

    /**
     * Written in place of a null text on insert, because the message column is declared not null.
     */
    public static final String EMPTY_MESSAGE = "";

    // Database creation SQL statement
    public static final String CREATE_TABLE = "create table "
        + TABLE_NAME
        + ""
        + "("
        + COLUMN_ID
        + " integer primary key autoincrement, "
        + COLUMN_TYPE
        + " integer, "
        + COLUMN_MESSAGE
        + " text not null, "
        + COLUMN_STATUS_ID
        + " integer "
        + ");";

    /**
     * _id is not selected; getMessageById fills the id from its own argument instead.
     */
    private static final String[] COLUMNS_ALL = {COLUMN_TYPE, COLUMN_MESSAGE, COLUMN_STATUS_ID};
    /**
     * The single placeholder is bound by every caller with a one-element array holding the id as a
     * string.
     */
    public static final String WHERE_ID = COLUMN_ID + "=?";

    private Context _context;
    private SQLiteDatabase _database;

    public MessagesTbl( Context context, SQLiteDatabase database ) {
        _context = context;
        _database = database;
    }

    /**
     * Resource entry i goes to row id i + 1 as an SMS message. For example, three entries rewrite
     * rows 1, 2 and 3, leave the status id column as it was, and change nothing for an id with no
     * row.
     */
    public void updateDefault() {
        Resources res = _context.getResources();
        String[] messages = res.getStringArray( R.array.status_messages );

        try {
            // updateMessage catches its own exceptions, so a failed row update does not stop the
            // loop, and setTransactionSuccessful is still reached.
            _database.beginTransaction();

            for ( int i = 0; i < messages.length; i++ ) {
                updateMessage( i + 1, Message.TYPE_SMS, messages[i] );

                if ( Log.IS_LOG ) {
                    Log.i( TAG, "update default message : id " + (i + 1) + " message " + messages[i] );
                }
            }

            _database.setTransactionSuccessful();
        } catch ( Exception ex ) {
            if ( Log.IS_LOG ) {
                Log.e( TAG, "Init Default Statuses exception : " + ex.toString() );
            }
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; after an exception out
            // of the loop, the whole batch is rolled back.
            _database.endTransaction();
        }
    }

    /**
     * Read message from database by id
     * @param id - message id in database
     * @return if successful return readed message otherwise null
     */
    public Message getMessageById( int id ) {
        if ( Log.IS_LOG ) {
            Log.i( TAG, "getMessageById id=" + id );
        }

        Cursor cursor = null;
        Message message = null;
        try {
            // select
            cursor = _database.query( TABLE_NAME, COLUMNS_ALL, WHERE_ID, new String[] {String.valueOf( id )}, null, null, null );

            // On a fresh cursor, moveToNext moves to the first row. With no row the method returns
            // null, and only the first row is ever read.
            if ( cursor == null || !cursor.moveToNext() ) {
                return null;
            }

            message = new Message();
            message.setId( id );
            message.setType( cursor.getInt( INDEX_TYPE ) );
            message.setMessage( cursor.getString( INDEX_MESSAGE ) );
            message.setStatusId( cursor.getInt( INDEX_STATUS_ID ) );

        } catch ( Exception ex ) {
            if ( Log.IS_LOG ) {
                Log.e( TAG, "Error getMessageById :" + id, ex );
            }
            // A query failure also returns null, so callers cannot tell an error from a missing
            // id.
            return null;
        } finally {
            // Runs on every path, including the early returns above, so the cursor is always
            // released.
            if ( cursor != null ) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Update values in message
     * @param id - message id
     * @param type - message type
     * @param message - message content
     */
    public void updateMessage( int id, int type, String message ) {
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put( COLUMN_TYPE, type );
            updateValues.put( COLUMN_MESSAGE, message );
            // The affected-row count is ignored, so an unknown id changes nothing and is not
            // reported. The status id column is not part of the update.
            _database.update( TABLE_NAME, updateValues, WHERE_ID, new String[] {String.valueOf( id )} );

            if ( Log.IS_LOG ) {
                Log.i( TAG, "update messsage id " + id + " type " + type + " message " + message );
            }
        } catch ( Exception ex ) {
            if ( Log.IS_LOG ) {
                Log.e( TAG, "Update Message exception : " + ex.toString() );
            }
        }
    }

    /**
     * Delete message by id
     * @param id - message id
     */
    public void deleteMessage( int id ) {
        try {
            // An id with no row deletes nothing. Errors are logged and swallowed, so callers get
            // no signal.
            _database.delete( TABLE_NAME, WHERE_ID, new String[] {String.valueOf( id )} );

            if ( Log.IS_LOG ) {
                Log.i( TAG, "delete message by id " + id );
            }
        } catch ( Exception ex ) {
            if ( Log.IS_LOG ) {
                Log.e( TAG, "Delete Message exception : " + ex.toString() );
            }
        }
    }

    /**
     * Insert new message to database
     * @param type - message type
     * @param message - message content
     * @param status_id - status id
     * @return row id of inserted message
     */
    public long insertMessage( int type, String message, int status_id ) {
        return insertMessage( _database, type, message, status_id );
    }

    /**
     * Returns the value from SQLiteDatabase.insert, which is -1 when the insert fails rather than
     * throwing.
     */
    public static long insertMessage( SQLiteDatabase database, int type, String message, int status_id ) {
        if ( Log.IS_LOG ) {
            Log.i( TAG, "insertMessage type " + type + " message " + message );
        }

        ContentValues updateValues = new ContentValues();
        updateValues.put( COLUMN_TYPE, type );
        // A null text becomes EMPTY_MESSAGE so the not-null constraint on the message column
        // holds.
        updateValues.put( COLUMN_MESSAGE, (message == null) ? EMPTY_MESSAGE : message );
        updateValues.put( COLUMN_STATUS_ID, status_id );

        long id = database.insert( TABLE_NAME, null, updateValues );
        if ( Log.IS_LOG ) {
            Log.i( TAG, "insert message by id " + id );
        }

        return id;
    }

}
