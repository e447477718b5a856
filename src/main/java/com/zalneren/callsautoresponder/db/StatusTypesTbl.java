/*
 * Stores the list of status types (integer id and display name) in the SQLite table
 * "status_types". initDefault() fills it from the app's string-array resource, giving ids that
 * follow the resource order. getStatusTypes() reads every type back in id order, and getTypeName()
 * looks up one name by id. Query methods log errors and return empty results instead of throwing.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.StatusType;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class StatusTypesTbl {
    private static final String TAG = "StatusTypesTbl";

    public static final String TABLE_NAME = "status_types";

    // ============= create table========================
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";

    /**
     * The id is a plain integer primary key without autoincrement, so rows keep the ids that
     * initDefault assigns explicitly.
     */
    public static final String CREATE_TABLE = new StringBuffer()

            .append("create table ")

            .append(TABLE_NAME)

            .append("(")

            .append(COLUMN_ID).append(" integer primary key, ")

            .append(COLUMN_NAME).append(" text not null")

            .append(");")

            .toString();

    /**
     * Positions in the COLUMNS_DATA projection, used when reading rows in getStatusTypes().
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_NAME = 1;

    // columns list for id only
    private static final String[] COLUMNS_ID = new String[]{

            COLUMN_ID,

    };

    // columns list for name only
    private static final String[] COLUMNS_NAME = new String[]{

            COLUMN_NAME,

    };

    // columns list for get all data
    private static final String[] COLUMNS_DATA = new String[]{

            COLUMN_ID,

            COLUMN_NAME,

    };

    /**
     * Ascending id order also gives resource order, because initDefault numbers the types in that
     * order.
     */
    private static final String ORDER_BY_INDEX = COLUMN_ID + " asc";

    // where id = ?
    private static final String WHERE_ID = COLUMN_ID + "=?";

    private SQLiteDatabase _database;

    public StatusTypesTbl(SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Inserts all names in one transaction, so an exception on any row rolls back the whole set.
     * Running it twice gives duplicate ids; SQLiteDatabase.insert then returns -1 for those rows
     * instead of throwing, and those rows are skipped.
     */
    public static void initDefault(Context context, SQLiteDatabase database) {
        Resources resources = context.getResources();
        String[] typeNames = resources.getStringArray(R.array.status_type);
        if (Log.IS_LOG)
            Log.i(TAG, "initDefault");
        try {
            database.beginTransaction();
            for (int i = 0; i < typeNames.length; i++) {
                ContentValues values = new ContentValues();
                // types get ids 1, 2, 3... in resource order
                values.put(COLUMN_ID, i + 1);
                values.put(COLUMN_NAME, typeNames[i]);
                long id = database.insert(TABLE_NAME, null, values);
                if (Log.IS_LOG)
                    Log.i(TAG, "inserted next status type : id : " + id + " typeName : "
                            + typeNames[i]);
            }
            // Commits only when the loop finished without an exception; otherwise endTransaction()
            // rolls back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Init Default Statuses exception : " + e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Always returns a list, never null. It is empty when the table is empty or the query fails,
     * and holds the rows read so far if an error occurs partway through.
     */
    public ArrayList<StatusType> getStatusTypes() {
        Cursor cursor = null;
        ArrayList<StatusType> types = new ArrayList<StatusType>();

        if (Log.IS_LOG)
            Log.i(TAG, "getStatusTypes : ");
        try {
            cursor = _database.query(TABLE_NAME, COLUMNS_DATA, null, null, null, null, ORDER_BY_INDEX);
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(INDEX_ID);
                String name = cursor.getString(INDEX_NAME);
                StatusType statusType = new StatusType(id, name);
                types.add(statusType);
                if (Log.IS_LOG)
                    Log.i(TAG, "next type: " + statusType.getId() + " " + statusType.getName());
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error getStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return types;
    }

    /**
     * Reads only the name column, so index 0 below is the name. An unknown id or a failed query
     * gives an empty string, not null.
     */
    public String getTypeName(int typeId) {
        Cursor cursor = null;
        try {
            cursor = _database.query(TABLE_NAME, COLUMNS_NAME, WHERE_ID,
                    new String[]{String.valueOf(typeId)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error get status type name for id " + typeId, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return "";
    }
}
