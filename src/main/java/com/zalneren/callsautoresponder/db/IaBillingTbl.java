/*
 * Maps a feature name to a comma-separated list of app constant names in an SQLite table. The
 * static initDefault seeds nine fixed name-to-constant pairs in one transaction. Later,
 * getAppConstsByIaBilling on an instance reads the constants of one feature and splits them into
 * an array.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.IaBillingData;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class IaBillingTbl {

    private static final String TAG = "IaBillingTbl";

    public static final String TABLE_NAME = "iabilling";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FEATURE_NAME = "name";
    public static final String COLUMN_APP_CONSTS = "app_consts";

    /**
     * Unlike the other tables, id is autoincrement, so SQLite does not reuse ids of deleted rows.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_FEATURE_NAME + " varchar(50), "
                + COLUMN_APP_CONSTS + " varchar(200) "
                + ");";

    private static final String[] COLUMNS_APP_CONSTS = {COLUMN_APP_CONSTS};

    public static final String WHERE_NAME = COLUMN_FEATURE_NAME + "=?";

    private SQLiteDatabase _database;

    private Context _context;

    /**
     * Same transaction rule as the other seeders: an exception rolls back every insert, while an
     * insert that returns -1 is only logged.
     */
    public static void initDefault(Context context, SQLiteDatabase db) {
        ArrayList<IaBillingData> data = getIaBillingData(context);
        try {
            db.beginTransaction();

            for (IaBillingData next : data) {
                long id = db.insert(IaBillingTbl.TABLE_NAME, null, getContentValues(next));
                if (Log.IS_LOG)
                    Log.i(TAG, "insert billing data id=" + id + " " + next.toString());
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Log.IS_LOG)
                Log.e(TAG, "Init Default Statuses exception : " + ex.toString(), ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each seeded pair holds a single constant with no commas, so a lookup of a seeded name yields
     * a one-element array, for example "mms" gives {"has_mms"}.
     */
    private static ArrayList<IaBillingData> getIaBillingData(Context context) {
        ArrayList<IaBillingData> data = new ArrayList<IaBillingData>();
        data.add(new IaBillingData("mms", "has_mms"));
        data.add(new IaBillingData("alarm", "can_set_alarm"));
        data.add(new IaBillingData("default.status", "has_default_status"));
        data.add(new IaBillingData("tts", "read_sms"));
        data.add(new IaBillingData("add.group", "can_add_group"));
        data.add(new IaBillingData("remove.ads", "remove_ads"));
        data.add(new IaBillingData("has.sender", "is_sender"));
        data.add(new IaBillingData("has.responder", "is_responder"));
        data.add(new IaBillingData("sent.invite", "sent_invite"));

        return data;
    }

    /**
     * An empty feature name or a null constants string leaves that column out of the values, so
     * the row stores NULL there.
     */
    private static ContentValues getContentValues(IaBillingData data) {
        ContentValues cv = new ContentValues();
        if (!TextUtils.isEmpty(data.getAppFeature())) {
            cv.put(COLUMN_FEATURE_NAME, data.getAppFeature());
        }
        if (data.getAppConsts() != null) {
            cv.put(COLUMN_APP_CONSTS, data.getAppConsts());
        }
        return cv;
    }

    public IaBillingTbl(Context context, SQLiteDatabase db) {
        this._context = context;
        this._database = db;
    }

    /**
     * Returns null when no row matches, when the stored string is NULL or empty, when the cursor
     * is null, or when the query throws. If several rows share the name, only the first one
     * returned is read. String.split drops trailing empty strings, so "a,b," gives {"a","b"}.
     */
    public String[] getAppConstsByIaBilling(String featureName) {
        if (Log.IS_LOG)
            Log .i(TAG, "getAppConstsByIaBilling featureName=" + featureName);

        Cursor c = null;
        try {
            c = _database.query(TABLE_NAME, COLUMNS_APP_CONSTS, WHERE_NAME,
                    new String[] {featureName}, null, null, null);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                // Index 0 is the only column, because the projection is COLUMNS_APP_CONSTS.
                String consts = c.getString(0);
                return TextUtils.isEmpty(consts) ? null : consts.split(",");
            }
        } catch (Exception ex) {
            if (Log.IS_LOG)
                Log .e(TAG, "getAppConstsByIaBilling Exception=" + ex.getMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
