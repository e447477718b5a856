/*
 * Stores which phone numbers belong to which subscription, and whether each is currently
 * subscribed, in the subscribers table of the given SQLiteDatabase. Writes go through
 * addOrUpdateSubscriber, which looks up the subscription and phone pair and then either changes
 * the flag on the existing row or inserts a new one. Reads count a subscription's rows or list its
 * subscribed phones. Each method catches and logs its own exceptions and falls back to 0, an empty
 * list, false or no write.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.utils.Log;

import java.util.ArrayList;

public class SubscribersTbl {
	private static final String TAG = "SubscribersTbl";

	public static final String TABLE_NAME = "subscribers";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SUBSCRIPTION_ID = "subscription_id";
	public static final String COLUMN_PHONE_NUMBER = "phone";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_IS_SUBSCRIBE = "is_subscribe";
	
	/**
	 * is_subscribe is NOT NULL, so every insert must supply it. ContentValues stores a Java
	 * boolean as 1 or 0, which is what the "=1" test in WHERE_SUBSCRIPTION_ID_AND_SUBSCRIBED
	 * relies on.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_SUBSCRIPTION_ID + " integer, "
			+ COLUMN_PHONE_NUMBER + " varchar(20), "
		    + COLUMN_DISPLAY_NAME + " varchar(200), "
		    + COLUMN_IS_SUBSCRIBE + " boolean NOT NULL );";

	/**
	 * Only the id is selected where the caller just needs a row count or an existence test.
	 */
	private static final String[] ID_COLUMNS = { COLUMN_ID};
	public static final String[] ALL_COLUMNS = { COLUMN_ID,
		COLUMN_SUBSCRIPTION_ID, COLUMN_PHONE_NUMBER, COLUMN_DISPLAY_NAME};

	
	/**
	 * These are positions in ALL_COLUMNS and must change together with that array.
	 */
	public static final int ALL_INDEX_ID = 0;
	public static final int ALL_INDEX_SUBSCRIPTION_ID = 1;
	public static final int ALL_INDEX_PHONE_NUMBER = 2;
	public static final int ALL_INDEX_DISPLAY_NAME = 3;

	public static final String WHERE_SUBSCRIPTION_ID = COLUMN_SUBSCRIPTION_ID + "=?";
	/**
	 * A subscription id and phone pair picks out a subscriber row for both the existence test and
	 * the flag update.
	 */
	private static final String WHERE_SUBSCRIPTION_AND_PHONE = COLUMN_SUBSCRIPTION_ID + "=? AND " + COLUMN_PHONE_NUMBER + "=?";
	public static final String WHERE_SUBSCRIPTION_ID_AND_SUBSCRIBED = COLUMN_IS_SUBSCRIBE + "=1 AND " + COLUMN_SUBSCRIPTION_ID + "=?";

	private SQLiteDatabase _database;

	public SubscribersTbl(SQLiteDatabase database) {
		this._database = database;
	}

	/**
	 * Counts every row of the subscription, subscribed or not. A null cursor and a failed query
	 * both yield 0, so 0 does not tell an empty subscription from an error. The finally block
	 * closes the cursor even on the early return.
	 */
	public int getSubscribersCount(int subscriptionId) {
		Cursor cursor = null;

		String where_args[] = { String.valueOf(subscriptionId) };

		if (Log.IS_LOG) {
			Log.i(TAG, "getSubscribersCount subscriptionId=" + subscriptionId);
		}

		try {

			cursor = _database.query(TABLE_NAME, ID_COLUMNS,
					WHERE_SUBSCRIPTION_ID, where_args, null, null,
					null);

			if (cursor != null) {
				int count = cursor.getCount();

				if (Log.IS_LOG) {
					Log.i(TAG, "getSubscribersCount count=" + count);
				}
				return count;
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Error getSubscribersCount", e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "getSubscribersCount return 0");
		}
		return 0;
	}

	/**
	 * The phone numbers subscribed to the subscription; empty when there are none or the query
	 * throws.
	 */
	public ArrayList<String> getSubscribedPhones(int subscriptionId) {
		ArrayList<String> phones = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, new String[] {COLUMN_PHONE_NUMBER},
					WHERE_SUBSCRIPTION_ID_AND_SUBSCRIBED, new String[] {String.valueOf(subscriptionId)}, null, null, null);
			// The null check sits in the loop condition, so a null cursor just leaves the list
			// empty. Index 0 is the only column selected.
			while (cursor != null && cursor.moveToNext()) {
				phones.add(cursor.getString(0));
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Error getSubscribedPhones", e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return phones;
	}

	/**
	 * This is a check-then-write. For example, (3, "555", true) followed by (3, "555", false)
	 * inserts one row and then sets its is_subscribe to 0. If the existence query throws, it
	 * reports false, so an insert is attempted.
	 */
	public void addOrUpdateSubscriber(int subscriptionId, String phoneNumber, boolean isSubscribe) {
		if(isSubscriberExistForSubscription(subscriptionId, phoneNumber))
			updateSubscriberData(subscriptionId, phoneNumber, isSubscribe);
		else
			insertSubscriberData(subscriptionId, phoneNumber, isSubscribe);
	}
	
	private void insertSubscriberData(int subscriptionId, String phoneNumber, boolean isSubscribe)
	{
		if (Log.IS_LOG) {
			Log.i(TAG, "insertSubscriberData subscriptionId=" + subscriptionId + " phoneNumber=" + phoneNumber + " isSubscribe=" + isSubscribe);
		}
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_SUBSCRIPTION_ID, subscriptionId);
			values.put(COLUMN_PHONE_NUMBER, phoneNumber);
			values.put(COLUMN_IS_SUBSCRIBE, isSubscribe);

			// display_name is never set and stays null. insert reports failure by returning -1
			// rather than throwing, and that only shows in the log.
			long subscriberId = _database.insert(TABLE_NAME, null, values);

			if (Log.IS_LOG) {
				Log.i(TAG, "create SubscriberData id=" + subscriberId);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "insertSubscriberData exception : " + e.toString());
			}
		}
	}

	private void updateSubscriberData(int subscriptionId, String phoneNumber, boolean isSubscribe)
	{
		if (Log.IS_LOG) {
			Log.i(TAG, "updateSubscriberData subscriptionId=" + subscriptionId + " phoneNumber=" + phoneNumber + " isSubscribe=" + isSubscribe);
		}
		try {
    		String ARGS[] = { String.valueOf(subscriptionId), phoneNumber };

			ContentValues values = new ContentValues();
			// Only the flag is written; phone and display name keep their values. Every row
			// matching the pair is changed, so res can exceed 1.
			values.put(COLUMN_IS_SUBSCRIBE, isSubscribe);

			int res = _database.update(TABLE_NAME, values,	WHERE_SUBSCRIPTION_AND_PHONE, ARGS);
			if (Log.IS_LOG) {
				Log.i(TAG, "update SubscriberData updated raws=" + res);
			}

		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "updateSubscriberData exception : " + e.toString());
			}
		}
	}

	private boolean isSubscriberExistForSubscription(int subscriptionId, String phoneNumber) {
		Cursor cursor = null;

		String where_args[] = { String.valueOf(subscriptionId), phoneNumber };

		if (Log.IS_LOG) {
			Log.i(TAG, "isSubscriberExistForSubscription subscriptionId=" + subscriptionId + " phoneNumber=" + phoneNumber);
		}

		try {

			cursor = _database.query(TABLE_NAME, ID_COLUMNS,
					WHERE_SUBSCRIPTION_AND_PHONE, where_args, null, null,
					null);

			if (cursor != null) {
				// moveToFirst succeeds when the query returned at least one row.
				if(cursor.moveToFirst())
				{
					if (Log.IS_LOG) {
						Log.i(TAG, "isSubscriberExistForSubscription return true");
					}
					return true;
				}
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Error isSubscriberExistForSubscription", e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "isSubscriberExistForSubscription return false");
		}
		return false;
	}
}
