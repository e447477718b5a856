/*
 * Keeps the billing ids the user holds as subscriptions, with each row linking to one id in the
 * billing table. Reads join the billing table to report each subscription's count and period and
 * to total the keyword allowance, clamped to int range. refreshExisting reconciles the rows with a
 * list of purchase states inside one transaction, adding missing links and deleting unpurchased
 * ones. The static helpers insert the built-in subscription directly into a given database, while
 * the instance methods share the database passed to the constructor.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class KeywordSubscriptionsTbl {
    public static final String TABLE_NAME = "keywordsubscriptions";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BILLING_ID = "billing_id";

    private static final String TAG = "KeywordSubscriptionsTbl";

    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "("
                    + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_BILLING_ID + " integer"
                    + " );";

    /**
     * These are the columns selected when querying by billing id. The existence checks only test
     * whether a row came back and read no columns.
     */
    public static final String[] COLUMNS_ALL_DATA = {
            COLUMN_ID,
            COLUMN_BILLING_ID
    };

    private static final String WHERE_BILLING_ID = COLUMN_BILLING_ID + "=?";

    /**
     * Totals the count column over every subscription that has a matching billing row.
     * Subscriptions pointing at a missing billing id drop out of the inner join, duplicate links
     * count once per row, and with no matching rows SUM yields NULL. For example, the built-in row
     * (count 2) plus the trial row (count 2147483647) gives 2147483649, which is beyond int range.
     */
    private static final String QUERY_GETKEYWORD_COUNT = "SELECT SUM("
            + KeywordIaBillingTbl.TABLE_NAME + "." + KeywordIaBillingTbl.COLUMN_COUNT
            + ") FROM " + KeywordSubscriptionsTbl.TABLE_NAME +
            " INNER JOIN " + KeywordIaBillingTbl.TABLE_NAME +
            " ON " + KeywordSubscriptionsTbl.TABLE_NAME + "." + KeywordSubscriptionsTbl.COLUMN_BILLING_ID + "="
            + KeywordIaBillingTbl.TABLE_NAME + "." + KeywordIaBillingTbl.COLUMN_ID;

    /**
     * The LEFT JOIN keeps subscriptions whose billing id has no billing row, giving them NULL
     * count and period.
     */
    private static final String JOIN_TABLE = KeywordSubscriptionsTbl.TABLE_NAME
            + " LEFT JOIN " + KeywordIaBillingTbl.TABLE_NAME
            + " ON " + KeywordSubscriptionsTbl.TABLE_NAME + "." + COLUMN_BILLING_ID
            + " = " + KeywordIaBillingTbl.TABLE_NAME + "." + KeywordIaBillingTbl.COLUMN_ID;

    private SQLiteDatabase _database;

    public KeywordSubscriptionsTbl(SQLiteDatabase database) {
        _database = database;
    }

    /**
     * Lists each subscription's billing id with its count and period, as distinct rows ordered by
     * billing id descending, so two links to the same billing id yield one entry. Returns null
     * when there are no subscriptions or the query throws.
     */
    public ArrayList<KeywordBillingData> getCurrentSubscriptions() {
        Cursor subscriptionCursor = null;
        KeywordBillingData subscription;
        ArrayList<KeywordBillingData> subscriptionsList = null;

        String subscriptionBillingData = TABLE_NAME + "." + COLUMN_BILLING_ID;
        String count = KeywordIaBillingTbl.TABLE_NAME + "." + KeywordIaBillingTbl.COLUMN_COUNT;
        String period = KeywordIaBillingTbl.TABLE_NAME + "." + KeywordIaBillingTbl.COLUMN_PERIOD;
        String[] queryHeader = {subscriptionBillingData, count, period};
        String orderBy = subscriptionBillingData + " desc";

        try {
            subscriptionCursor = _database.query(true, JOIN_TABLE, queryHeader, null, null, null, null,
                    orderBy, null, null);
            if (subscriptionCursor != null && subscriptionCursor.moveToFirst()) {
                subscriptionsList = new ArrayList<>();
                do {
                    subscription = new KeywordBillingData();

                    // The indexes follow the order of queryHeader: billing id, count, period.
                    int index = 0;
                    subscription.setBillingId(subscriptionCursor.getInt(index++));
                    subscription.setCount(subscriptionCursor.getInt(index++));
                    subscription.setPeriod(subscriptionCursor.getInt(index++));
                    if (Log.IS_LOG)
                        Log.i(TAG, "getCurrentSubscriptions next subscription " + subscription.toString());
                    subscriptionsList.add(subscription);
                } while (subscriptionCursor.moveToNext());
                if (Log.IS_LOG)
                    Log.i(TAG, "getCurrentSubscriptions list size=" + subscriptionsList.size());
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getCurrentSubscriptions Exception " + e.getMessage(), e);
            return null;
        } finally {
            if (subscriptionCursor != null)
                subscriptionCursor.close();
        }
        return subscriptionsList;
    }

    /**
     * Inserts without checking for an existing link, so repeated calls create duplicate rows for
     * one billing id. Returns whether the insert produced a row id.
     */
    public boolean addKeywordSubscription(int billingId) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_BILLING_ID, billingId);
        long rowID = _database.insert(TABLE_NAME, null, cv);

        if (Log.IS_LOG)
            Log.i(TAG, "addKeywordSubscription billingId=" + billingId + " row ID=" + rowID);
        return rowID > -1;
    }

    /**
     * Returns true when at least one row links to this billing id. A query error is logged and
     * reported as false.
     */
    private boolean isKeywordSubscriptionExist(int billingId) {
        Cursor cursor = null;
        boolean isExist = false;
        try {
            cursor = _database.query(TABLE_NAME,
                    COLUMNS_ALL_DATA, WHERE_BILLING_ID, new String[]{String.valueOf(billingId)},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    isExist = true;
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "isKeywordSubscriptionExist Exception " + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Log.IS_LOG) Log.i(TAG, "isKeywordSubscriptionExist billingId=" + billingId
                + " isExist=" + isExist);
        return isExist;
    }

    /**
     * delete all existing subscriptions except the passed billing ids
     * @param existingInappBillings billing ids to keep
     */
    public boolean deleteKeywordSubscriptionsExclude(int[] existingInappBillings) {
        // Builds a NOT IN condition from the given ids, with the list text produced by
        // DbHandler.getInArgs, and deletes every subscription whose billing id is outside that
        // list.
        String whereClause = COLUMN_BILLING_ID
                + " NOT IN (" + DbHandler.getInArgs(existingInappBillings) + ")";
        int count = _database.delete(TABLE_NAME,
                whereClause, null);
        if (Log.IS_LOG) Log.i(TAG, "deleteKeywordSubscriptionsExclude from "
                + TABLE_NAME + " count=" + count + " rows.");
        return false;
    }

    /**
     * Runs the sum query and narrows the 64-bit result to int, clamping anything larger to
     * Integer.MAX_VALUE so the cast cannot wrap; the earlier example of 2147483649 becomes
     * 2147483647. When the cursor has no row or the query throws, the method returns 0.
     */
    public int getKeywordCount() {
        Cursor maxKeywordCountCursor = null;
        long maxKeywordCount = 0;
        try {
            maxKeywordCountCursor = _database.rawQuery(QUERY_GETKEYWORD_COUNT, null);
            if (maxKeywordCountCursor != null && maxKeywordCountCursor.moveToFirst()) {
                maxKeywordCount = maxKeywordCountCursor.getLong(0);
                if (Log.IS_LOG) Log.i(TAG, "getKeywordCount count=" + maxKeywordCount);
                if (maxKeywordCount > Integer.MAX_VALUE)
                    maxKeywordCount  = Integer.MAX_VALUE;
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getKeywordCount Exception " + e.getMessage(), e);
        } finally {
            if (maxKeywordCountCursor != null)
                maxKeywordCountCursor.close();
        }
        return (int) maxKeywordCount;
    }

    /**
     * Applies purchase states in one transaction: purchased entries get a subscription if none
     * exists, and the others lose all their subscription rows. An exception partway through rolls
     * back every change, and a null or empty list changes nothing.
     */
    public void refreshExisting(ArrayList<KeywordBillingData> purshasedDataList) {
        if (purshasedDataList == null || purshasedDataList.size() == 0) {
            if (Log.IS_LOG)
                Log.i(TAG, "refreshExisting purshasedDataList is Empty. Return.");
            return;
        }
        if (Log.IS_LOG)
            Log.i(TAG, "refreshExisting size=" + purshasedDataList.size());
        try {
            _database.beginTransaction();
            for (KeywordBillingData keywordBillingData : purshasedDataList) {
                // Existence is checked before inserting, so refreshing again with the same
                // purchased entry does not add a second row.
                if (keywordBillingData.isPurshesed())
                    addSubscriptionIfNotExist(keywordBillingData.getBillingId());
                else
                    deleteSubscription(keywordBillingData.getBillingId());
            }
            _database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "refreshExisting Exception=" + e.getMessage(), e);
        } finally {
            _database.endTransaction();
        }

    }

    /**
     * Deletes every row for this billing id, including duplicates. If no rows are deleted, only
     * the log shows it.
     */
    public void deleteSubscription(int billingId) {
        int count = _database.delete(TABLE_NAME, WHERE_BILLING_ID
                , new String[]{String.valueOf(billingId)});
        if (Log.IS_LOG) Log.i(TAG, "deleteSubscription billingId=" + billingId
                + " count=" + count);
    }

    /**
     * Inserts only when isKeywordSubscriptionExist finds no row. That query reports errors as
     * false, so an error leads to an insert.
     */
    public void addSubscriptionIfNotExist(int billingId) {
        if (!isKeywordSubscriptionExist(billingId)) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_BILLING_ID, billingId);
            long rowId = _database.insert(TABLE_NAME, null, cv);

            if (Log.IS_LOG)
                Log.i(TAG, "addRow billingId=" + billingId + " id=" + rowId);
        }
    }

    /**
     * Runs the same check as isKeywordSubscriptionExist but is public. Returns true when any row
     * links to this billing id, and false when none does or the query throws.
     */
    public boolean isSubscriptionExist(int billing_id) {
        String[] selectionArgs = new String[]{String.valueOf(billing_id)};
        boolean isSubscriptionExist = false;
        Cursor cursor = null;
        try {
            cursor = _database.query(TABLE_NAME,
                    COLUMNS_ALL_DATA, WHERE_BILLING_ID, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                isSubscriptionExist = true;
                if (Log.IS_LOG)
                    Log.i(TAG, "isSubscriptionExist TRUE for billing_id=" + billing_id);
                return true;
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getKeywordCount Exception " + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Log.IS_LOG) Log.i(TAG, "isSubscriptionExist FALSE for billing_id=" + billing_id);
        return isSubscriptionExist;
    }

    /**
     * Takes the database directly, so it needs no instance. It links to BUID_IN_KEYWORDS_ID, which
     * on a fresh billing table is the row that initDefault inserts first.
     */
    public static boolean addBuildInKeywordSubscription(SQLiteDatabase database) {
        return addSubscription(database, KeywordIaBillingTbl.BUID_IN_KEYWORDS_ID);
    }

    /**
     * Inserts one link without a duplicate check and returns whether the insert produced a row id.
     */
    private static boolean addSubscription(SQLiteDatabase database, int billingId) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_BILLING_ID, billingId);
        long id = database.insert(TABLE_NAME, null, cv);
        if (Log.IS_LOG)
            Log.i(TAG, "addBuildInKeywordSubscription billingId=" + billingId + " row ID=" + id);
        if (id > -1) {
            return true;
        }
        return false;
    }


}
