/*
 * Stores one settings row per subscription type and status id (keywords plus a message), seeds the
 * defaults and reads and updates those rows. The static initDefault receives a database handle,
 * builds seven default rows from string resources and inserts them in one transaction. An instance
 * keeps one database handle for reading the rows of a status and for updating rows found by type
 * and status id. Updates never insert, so a save changes something only when seeding or other code
 * already created a matching row. Null keywords or messages are written as empty strings on both
 * insert and update.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class GeneralSubscriptionTbl {

    private static final String TAG = "GeneralSubscriptionTbl";

    public static final String TABLE_NAME = "general_subscription";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STATUS_ID = "status_id";
    public static final String COLUMN_KEYWORDS = "keywords";
    public static final String COLUMN_MESSAGE = "message";

    /**
     * The _id column has no autoincrement, so SQLite picks the rowid on insert. The message column
     * is not null, which is why every writer below replaces a null message with an empty string.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_TYPE + " integer, "
            + COLUMN_STATUS_ID + " integer, "
            + COLUMN_KEYWORDS + " varchar(200), "
            + COLUMN_MESSAGE + " text not null);";

    /**
     * The ALL_INDEX constants are positions in ALL_COLUMNS and are valid only for cursors queried
     * with exactly this projection; reordering the array without renumbering them breaks column
     * reads.
     */
    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_TYPE, COLUMN_STATUS_ID, COLUMN_KEYWORDS, COLUMN_MESSAGE};
    public static final int ALL_INDEX_ID = 0;
    public static final int ALL_INDEX_TYPE = 1;
    public static final int ALL_INDEX_STATUS_ID = 2;
    public static final int ALL_INDEX_KEYWORDS = 3;
    public static final int ALL_INDEX_MESSAGE = 4;

    public static final String WHERE_STATUS = COLUMN_STATUS_ID + "=?";
    /**
     * The update binds its arguments in this order: type first, then status id.
     */
    public static final String  WHERE_TYPE_AND_STATUS = COLUMN_TYPE + "=? AND " + COLUMN_STATUS_ID + "=?";

    private SQLiteDatabase _database;

    /**
     * All inserts share one transaction. An exception is logged and swallowed, and because
     * setTransactionSuccessful is then skipped, endTransaction rolls back every insert.
     * SQLiteDatabase.insert reports its own failures by returning -1 rather than throwing, so such
     * a row is only logged and the rest still commit.
     */
    public static void initDefault(Context context, SQLiteDatabase db) {
        GeneralSubscriptionData[] defaultSubscriptions = getDefaultSubscriptionData(context);
        try {
            db.beginTransaction();
            for(int i = 0; i < defaultSubscriptions.length; i++) {
                long id = db.insert(GeneralSubscriptionTbl.TABLE_NAME, null, getContentValues(defaultSubscriptions[i], db));
                if (Log.IS_LOG)
                    Log.i(TAG, "insert menu id=" + id + " " + defaultSubscriptions[i].toString());
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Log.IS_LOG)
                Log.e(TAG, "Init Default Statuses exception : " + ex.toString(), ex);
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues getContentValues(GeneralSubscriptionData data, SQLiteDatabase db) {
        if (Log.IS_LOG)
         Log.i(TAG, "getContentValues for " + data.toString());
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TYPE, data.getType());
        cv.put(COLUMN_STATUS_ID, data.getStatusId());
        // Null keywords and messages become empty strings so the not null message column accepts
        // the row.
        cv.put(COLUMN_KEYWORDS, data.getKeywords() == null ? "" : data.getKeywords());
        cv.put(COLUMN_MESSAGE,data.getMessage() == null ? "" : data.getMessage());

        return cv;
    }

    // Default entries for subscription types 1..7, not bound to any status (-1)
    private static GeneralSubscriptionData[] getDefaultSubscriptionData(Context context) {
        ArrayList<GeneralSubscriptionData> defDataList = new ArrayList<GeneralSubscriptionData>();

        defDataList.add(new GeneralSubscriptionData(GeneralSubscriptionData.TYPE_OPT_OUT,
                                GeneralSubscriptionData.GENERAL_STATUS_ID,
                                context.getString(R.string.opt_out_default_msg))
        );

        defDataList.add(new GeneralSubscriptionData(GeneralSubscriptionData.TYPE_OPT_OUT_REPLAY,
                GeneralSubscriptionData.GENERAL_STATUS_ID,
                context.getString(R.string.opt_out_replay_keyword_default),
                context.getString(R.string.opt_out_replay_default_msg))
        );

        defDataList.add(new GeneralSubscriptionData(GeneralSubscriptionData.TYPE_OPT_IN,
                GeneralSubscriptionData.GENERAL_STATUS_ID,
                context.getString(R.string.opt_in_keyword_default),
                context.getString(R.string.opt_in_default_msg))
        );

        defDataList.add(new GeneralSubscriptionData(GeneralSubscriptionData.TYPE_LEGAL_TEXT,
                GeneralSubscriptionData.GENERAL_STATUS_ID,
                context.getString(R.string.legal_msg_default))
        );

        defDataList.add(new GeneralSubscriptionData(GeneralSubscriptionData.TYPE_SIGNATURE,
                GeneralSubscriptionData.GENERAL_STATUS_ID,
                ""));

        defDataList.add(new GeneralSubscriptionData(GeneralSubscriptionData.TYPE_HELP_REPLAY,
                GeneralSubscriptionData.GENERAL_STATUS_ID,
                context.getString(R.string.help_reply_keyword_default),
                context.getString(R.string.help_reply_default_msg))
        );

        defDataList.add(new GeneralSubscriptionData(GeneralSubscriptionData.TYPE_PP_LINK,
                GeneralSubscriptionData.GENERAL_STATUS_ID,
                "",
                context.getString(R.string.privacy_default_msg))
        );

        return defDataList.toArray(new GeneralSubscriptionData[defDataList.size()]);
    }

    public GeneralSubscriptionTbl(SQLiteDatabase db) {
        this._database = db;
    }

    /**
     * Returns null when the cursor is null or the query throws, and an empty list when no row has
     * this status id. Callers must tell these cases apart. The cursor is closed in the finally
     * block on every path, including the early returns.
     */
    public ArrayList<GeneralSubscriptionData> getSubscriptions(int statusId) {
        if (Log.IS_LOG) {
            Log.i(TAG, "getSubscriptions statusId=" + statusId);
        }
        Cursor c = null;
        ArrayList<GeneralSubscriptionData> dataList = null;
        DbHandler.printTableData(_database, GeneralSubscriptionTbl.TABLE_NAME);
        try {
            c = _database.query(TABLE_NAME, ALL_COLUMNS, WHERE_STATUS,
                    new String[] {String.valueOf(statusId)}, null, null, null);

            if (c == null) {
                return null;
            }
            dataList = new ArrayList<GeneralSubscriptionData>();
            while(c.moveToNext()) {
                // Each GeneralSubscriptionData is built from the cursor's current row, so it must
                // be read before the next moveToNext call.
                dataList.add(new GeneralSubscriptionData(c));
            }

        } catch (Exception ex) {
            if (Log.IS_LOG) {
                Log.e(TAG, "getSubscriptions exception=" + ex.getMessage(), ex);
            }
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return dataList;
    }

    /**
     * Every update runs in one transaction, so an exception in any item rolls back the items
     * already saved. The exception is logged and not rethrown, so the caller gets no sign of
     * failure. A null list throws inside the try and is handled the same way.
     */
    public void saveSubscriptions(ArrayList<GeneralSubscriptionData> dataList) {
        if (Log.IS_LOG)
            Log.i(TAG, "saveSubscriptions");
        try {
            _database.beginTransaction();
            for (GeneralSubscriptionData next : dataList) {
                saveSubscriptionData(next);
            }
            _database.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Log.IS_LOG)
                Log.e(TAG, "saveSubscriptions exception=" + ex.getMessage(), ex);
        } finally {
            _database.endTransaction();
        }
    }

    /**
     * Rows are found by type and status id, not by the data's id. Every row sharing that pair is
     * updated, and zero matches leave rows at 0 with nothing inserted. Only keywords and message
     * change; type and status id stay as they are.
     */
    public void saveSubscriptionData(GeneralSubscriptionData data) {
        if (Log.IS_LOG) {
            Log.i(TAG, "saveSubscriptionData for " + data.toString());
        }
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEYWORDS, data.getKeywords() == null ? "" : data.getKeywords());
        cv.put(COLUMN_MESSAGE, data.getMessage() == null ? "" : data.getMessage());
        int rows = _database.update(GeneralSubscriptionTbl.TABLE_NAME, cv, WHERE_TYPE_AND_STATUS,
                new String[] {String.valueOf(data.getType()), String.valueOf(data.getStatusId())});

        if (Log.IS_LOG)
            Log.i(TAG, "saveSubscriptionData for id=" + data.getId() + " rows=" + rows);
    }
}
