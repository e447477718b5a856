/*
 * Defines and manages a SQLite table of keyword billing options, each row holding a SKU string, a
 * period in months, a keyword count, a price string and an active flag. initDefault seeds the
 * table inside one transaction, first with four fixed rows and then with a priced catalogue. The
 * order of those inserts is what makes the first four row ids match the id constants. An instance
 * wraps an open SQLiteDatabase: it reads rows by id or by non-empty SKU, adds promo-code rows, and
 * reads or sets the active flag of one row. The subscriptions table's join queries use this
 * table's name and its id, count and period columns.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class KeywordIaBillingTbl {
    public static final String TABLE_NAME = "keywordiabilling";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GOOGLE_SKU = "google_sku";
    public static final String COLUMN_PERIOD = "period";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_ACTIVE = "active";

    /**
     * The active column is declared boolean, but SQLite stores it as an integer. Booleans written
     * through ContentValues land as 1 or 0, which is what WHERE_ACTIVE and isBillingActive compare
     * against.
     */
    public static final String CREATE_TABLE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_GOOGLE_SKU + " varchar(50), "
            + COLUMN_PERIOD + " integer, "
            + COLUMN_COUNT + " integer, "
            + COLUMN_PRICE + " varchar(16), "
            + COLUMN_ACTIVE + " boolean"
            + " );";


    private static final String TAG = "KeywordIaBillingTbl";
    /**
     * These are column positions within COLUMNS_ALL_DATA. getKeywordBillingData reads cursors by
     * these positions, so reordering that array without updating these constants shifts every
     * field read.
     */
    private static final int INDEX_ALL_ID = 0;
    private static final int INDEX_ALL_GOOGLE_SKU = 1;
    private static final int INDEX_ALL_PERIOD = 2;
    private static final int INDEX_ALL_COUNT = 3;
    private static final int INDEX_ALL_PRICE = 4;
    private static final int INDEX_ALL_ACTIVE = 5;

    public static final String[] COLUMNS_ALL_DATA = {
            COLUMN_ID,
            COLUMN_GOOGLE_SKU,
            COLUMN_PERIOD,
            COLUMN_COUNT,
            COLUMN_PRICE,
            COLUMN_ACTIVE
    };

    /**
     * These are selection fragments for SQLiteDatabase queries. The "=?" forms take their value
     * from a selection argument array, while WHERE_ACTIVE and WHERE_SKU_NOT_EMPTY are complete
     * conditions.
     */
    public static final String WHERE_PERIOD = COLUMN_PERIOD + "=?";
    public static final String WHERE_ID = COLUMN_ID + "=?";
    public static final String WHERE_ACTIVE = COLUMN_ACTIVE + "=1";
    public static final String WHERE_PERIOD_AND_ACTIVE = COLUMN_PERIOD + "=? AND " + COLUMN_ACTIVE + "=1";
    public static final String ORDER_BY_ID = COLUMN_ID + " ASC";
    /**
     * Rows with an empty SKU, such as the built-in, invite-bonus and promo-code rows, fail this
     * test. Rows whose SKU is NULL fail it too, because a comparison with NULL is never true in
     * SQL.
     */
    public static final String WHERE_SKU_NOT_EMPTY = COLUMN_GOOGLE_SKU + " != ''";

    /**
     * This is the SKU of the trial row that initDefault seeds.
     */
    public static final String FAMILIAR_SKU = "keywordmarketingautoresponder.get.familar";

    /**
     * These are the row ids that the first four inserts in initDefault receive on a freshly
     * created table, since AUTOINCREMENT numbering starts at 1 and those inserts run in this
     * order.
     */
    public static final int BUID_IN_KEYWORDS_ID = 1;
    public static final int TRIAL_BILLING_ID = 2;
    public static final int INVITE_SEND_BONUS_BILLING_ID = 3;
    public static final int INVITE_RECEIVE_BONUS_BILLING_ID = 4;


    private SQLiteDatabase _database;

    public KeywordIaBillingTbl(SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Inserts the built-in row, the trial row, the send-invite bonus row, the receive-invite bonus
     * row and then the catalogue, all in one transaction so that an exception rolls back every
     * insert. SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing, and
     * the logged ids show that value. On a fresh table the twenty catalogue rows take ids 5
     * through 24.
     */
    public static void initDefault(Context context, SQLiteDatabase database) {
        KeywordBillingData[] keywordDataArray = getDefaultKeywordBillingData(context);
        try {
            database.beginTransaction();
            KeywordBillingData keywordBillingData = getBuildInKeywordBillingData();
            long id = database.insert(TABLE_NAME, null, getContentValues(keywordBillingData));
            if (Log.IS_LOG) Log.i(TAG, "Insert build in one month free trial data billing id=" + id);
            KeywordBillingData trialKeywordBillingData = getTrialMonthlyKeywordBillingData();
            id = database.insert(TABLE_NAME, null, getContentValues(trialKeywordBillingData));
            if (Log.IS_LOG) Log.i(TAG, "insert trial monthly billing data billing id=" + id);

            KeywordBillingData openRateBonus = getSendInviteBonusKeywordBillingData();
            id = database.insert(TABLE_NAME, null, getContentValues(openRateBonus));
            if (Log.IS_LOG) Log.i(TAG, "insert invite bonus billing data billing id=" + id);

            KeywordBillingData invitationBonus = getReceiveInviteBonusKeywordBillingData();
            id = database.insert(TABLE_NAME, null, getContentValues(invitationBonus));
            if (Log.IS_LOG) Log.i(TAG, "insert invite bonus billing data billing id=" + id);

            for (int i = 0; i < keywordDataArray.length; i++) {
                id = database.insert(TABLE_NAME, null, getContentValues(keywordDataArray[i]));
                if (Log.IS_LOG)
                    Log.i(TAG, "insert keyword billing id=" + id + " " + keywordDataArray[i].toString());
            }
            // This line is reached only when no insert threw; without it, endTransaction discards
            // all the rows.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Init Default Statuses exception : " + e.toString(), e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Maps a billing object to column values for an insert. The billing id is not included, so the
     * table assigns one through AUTOINCREMENT and the -1 passed to the constructors here is never
     * stored.
     */
    public static ContentValues getContentValues(KeywordBillingData keywordData) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_GOOGLE_SKU, keywordData.getGoogleSku());
        values.put(COLUMN_PERIOD, keywordData.getPeriod());
        values.put(COLUMN_COUNT, keywordData.getCount());
        values.put(COLUMN_PRICE, keywordData.getPrice());
        // A Boolean put here is stored as 1 or 0.
        values.put(COLUMN_ACTIVE, keywordData.isActive());
        return values;
    }

    /**
     * The built-in row has no SKU, period 1, count 2, an empty price and is inactive. Its empty
     * SKU keeps it out of getKeywordSKUBillingDataList.
     */
    private static KeywordBillingData getBuildInKeywordBillingData() {
        return new KeywordBillingData(-1, "",
                1,
                2, "",
                false);
    }

    /**
     * Among the four fixed rows, only the trial row has a SKU, a price and the active flag set.
     * Its count of Integer.MAX_VALUE makes any sum that includes it exceed int range, and
     * getKeywordCount in the subscriptions table clamps that sum.
     */
    private static KeywordBillingData getTrialMonthlyKeywordBillingData() {
        return new KeywordBillingData(-1, FAMILIAR_SKU,
                1,
                Integer.MAX_VALUE, "14.90",
                true);
    }

    /**
     * The send-invite bonus row has no SKU, period 1, count 50 and is inactive.
     */
    private static KeywordBillingData getSendInviteBonusKeywordBillingData() {
        return new KeywordBillingData(-1, "",
                1,
                50, "",
                false);
    }

    /**
     * The receive-invite bonus row has no SKU, period 1, count 10 and is inactive.
     */
    private static KeywordBillingData getReceiveInviteBonusKeywordBillingData() {
        return new KeywordBillingData(-1, "",
                1,
                10, "",
                false);
    }

    /**
     * Adds an inactive row with no SKU or price for a promo code, so the row never appears in
     * getKeywordSKUBillingDataList. Returns the new row id, or -1 if the insert failed.
     */
    public long insertKeywordPromocodeBilling(int keywordsCount, int period) {
        KeywordBillingData keywordBillingData = new KeywordBillingData(-1, "", period,
                keywordsCount, "",
                false);

        long id = _database.insert(TABLE_NAME, null, getContentValues(keywordBillingData));

        if (Log.IS_LOG)
            Log.i(TAG, "insertKeywordPromocodeBilling id=" + id + " keywordsCount=" + keywordsCount + " period=" + period );
        return id;
    }

    // arguments: billing id, sku, period in months, keywords count, price, active
    private static KeywordBillingData[] getDefaultKeywordBillingData(Context context) {
        // Prices are stored verbatim as text, including any parenthesised suffix, and nothing in
        // this class parses them as numbers. The unlimited tier uses Integer.MAX_VALUE as its
        // count.
        return new KeywordBillingData[]
                {
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.1keyword", 1, 1, "2.99", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.2keyword", 1, 2, "5.99", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.3keyword", 1, 3, "8.49", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.4keyword", 1, 4, "10.99", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.5keyword", 1, 5, "12.99", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.10keyword", 1, 10, "22.99", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.50keyword", 1, 50, "99.99", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.100keyword", 1, 100, "149.99", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.1month.unlimited", 1, Integer.MAX_VALUE, "199", true),

                        new KeywordBillingData(-1, "keywordmarketingautoresponder.3month.1keyword", 3, 1, "8.49 ($2.80)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.3month.2keywords", 3, 2, "15.99 ($2.70)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.3month.3keyword", 3, 3, "22.99 ($2.60)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.3month.4keyword", 3, 4, "29.99 ($2.50)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.3month.5keyword", 3, 5, "34.99 ($2.40)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.3month.10keyword", 3, 10, "64.99 ($2.20)", true),

                        new KeywordBillingData(-1, "keywordmarketingautoresponder.12month.1keyword", 12, 1, "32.99 ($2.70)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.12month.2keyword", 12, 2, "59.99 ($2.60)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.12month.3keyword", 12, 3, "89.99 ($2.50)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.12month.4keyword", 12, 4, "109.99 ($2.40)", true),
                        new KeywordBillingData(-1, "keywordmarketingautoresponder.12month.5keyword", 12, 5, "129.99 ($2.20)", true),
                };
    }

    /**
     * Builds a billing object from the current cursor row by fixed position. The cursor must have
     * been queried with COLUMNS_ALL_DATA and already moved onto a row.
     */
    public KeywordBillingData getKeywordBillingData(Cursor cursor) {
        KeywordBillingData data = new KeywordBillingData();
        data.setBillingId(cursor.getInt(INDEX_ALL_ID));
        data.setGoogleSku(cursor.getString(INDEX_ALL_GOOGLE_SKU));
        data.setPeriod(cursor.getInt(INDEX_ALL_PERIOD));
        data.setCount(cursor.getInt(INDEX_ALL_COUNT));
        data.setPrice(cursor.getString(INDEX_ALL_PRICE));
        return data;
    }

    /**
     * Returns the row with this id, or null when no row matches or the query throws. The cursor is
     * closed in every case.
     */
    public KeywordBillingData getKeywordBillingDataById(int id) {
        if (Log.IS_LOG) Log.i(TAG, "getKeywordBillingDataById id=" + id);
        KeywordBillingData keywordBillingData = null;
        Cursor cursor = null;
        try {
            cursor = _database.query(TABLE_NAME,
                    COLUMNS_ALL_DATA, WHERE_ID, new String[] {String.valueOf(id)},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    keywordBillingData = getKeywordBillingData(cursor);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error getStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return keywordBillingData;
    }

    /**
     * Collects every row that has a SKU and returns null, not an empty list, when none matches. A
     * fresh cursor sits before the first row, so the moveToNext loop visits each row once.
     */
    public ArrayList<KeywordBillingData> getKeywordSKUBillingDataList() {
        ArrayList<KeywordBillingData> keywordDataList = null;
        Cursor cursor = null;
        try {
            cursor = _database.query(TABLE_NAME,
                    COLUMNS_ALL_DATA, WHERE_SKU_NOT_EMPTY, null, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                keywordDataList = new ArrayList<>(cursor.getCount());
                if (Log.IS_LOG)
                    Log.i(TAG, "getKeywordBillingDataList count=" + cursor.getCount());
                while (cursor.moveToNext()) {
                    KeywordBillingData keywordBillingData = getKeywordBillingData(cursor);
                    keywordDataList.add(keywordBillingData);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return keywordDataList;
    }

    /**
     * Reads only the active column of the row with this id. It returns true only when that column
     * holds 1, and false both for a missing row and for a query error.
     */
    public boolean isBillingActive(int billing_id) {
        String[] selectionArgs = new String[]{String.valueOf(billing_id)};
        boolean isActive = false;
        Cursor cursor = null;
        String[] colomnsIsActive = new String[]{KeywordIaBillingTbl.COLUMN_ACTIVE};
        try {
            cursor = _database.query(TABLE_NAME,
                    colomnsIsActive, WHERE_ID, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isActive = cursor.getInt(0) == 1;
                if (Log.IS_LOG)
                    Log.i(TAG, "isBillingActive billing_id=" + billing_id + " isActive=" + isActive);
                return isActive;
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "isBillingActive Exception " + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Log.IS_LOG) Log.i(TAG, "isBillingActive FALSE for billing_id=" + billing_id);
        return false;
    }

    /**
     * Writes the flag as 1 or 0 to the row with this id. An unknown id updates zero rows, and only
     * the log shows that.
     */
    public void setBillingActive(int billing_id, boolean isActive) {
        String[] selectionArgs = new String[]{String.valueOf(billing_id)};
        ContentValues values = new ContentValues();
        values.put(KeywordIaBillingTbl.COLUMN_ACTIVE, isActive);
        int count = _database.update(TABLE_NAME, values, WHERE_ID,
                selectionArgs);
        if (Log.IS_LOG)
            Log.i(TAG, "setBillingActive billing_id=" + billing_id + " isActive=" + isActive
                    + " updated rows=" + count);
    }
}
