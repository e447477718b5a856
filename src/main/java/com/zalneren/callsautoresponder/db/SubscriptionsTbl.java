/*
 * Keeps the subscriptions table, one row per subscription holding its name, offer text, subscribe
 * and unsubscribe keyword lists, and reply text. A subscription is first created with only a name,
 * which returns its row id; updateSubscription later fills in the other texts for that id. Reads
 * turn cursor rows into SubscriptionData through initSubscriptionData: all rows, one id, or rows
 * whose keyword columns contain a given word. Failures are caught and logged, and callers see -1,
 * null or false instead of an exception.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class SubscriptionsTbl {
	private static final String TAG = "SubscriptionsTbl";

	public static final String TABLE_NAME = "subscriptions";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SUBSCRIBE_OFFER = "subscribe_offer";
	public static final String COLUMN_SUBSCRIBE_KEYWORDS = "subscribe_keywords";
	public static final String COLUMN_UNSUBSCRIBE_KEYWORDS = "unsubscribe_keywords";
	public static final String COLUMN_SUBSCRIBE_REPLAY = "subscribe_replay";

	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_NAME + " varchar(50), "
			+ COLUMN_SUBSCRIBE_OFFER + " varchar(352), "
			+ COLUMN_SUBSCRIBE_KEYWORDS + " varchar(200), "
			+ COLUMN_UNSUBSCRIBE_KEYWORDS + " varchar(200), "
			+ COLUMN_SUBSCRIBE_REPLAY + " varchar(550));";

	/**
	 * The order must match the ALL_INDEX constants below, because initSubscriptionData reads
	 * values by position.
	 */
	public static final String[] ALL_COLUMNS = { COLUMN_ID,
		COLUMN_NAME, COLUMN_SUBSCRIBE_OFFER, COLUMN_SUBSCRIBE_KEYWORDS, COLUMN_UNSUBSCRIBE_KEYWORDS, COLUMN_SUBSCRIBE_REPLAY};
	
	public static final int ALL_INDEX_ID = 0;
	public static final int ALL_INDEX_NAME = 1;
	public static final int ALL_INDEX_SUBSCRIBE_OFFER = 2;
	public static final int ALL_INDEX_SUBSCRIBE_KEYWORDS = 3;
	public static final int ALL_INDEX_UNSUBSCRIBE_KEYWORDS = 4;
	public static final int ALL_INDEX_SUBSCRIBE_REPLAY = 5;
	

	public static final String WHERE_ID = COLUMN_ID + "=?";
	
	/**
	 * getSubscriptions uses this so that the list comes back in ascending id order.
	 */
	private static final String ORDER_BY_INDEX = COLUMN_ID + " asc";

	private SQLiteDatabase _database;

	public SubscriptionsTbl(SQLiteDatabase database) {
		this._database = database;
	}

	/**
	 * Only the name is stored; the other columns stay null until updateSubscription.
	 * SQLiteDatabase.insert returns -1 on failure, the same value returned when an exception is
	 * caught, so callers check for -1 in both cases.
	 */
	public int createNewSubscription(String name) {
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);

			long subscriptionId = _database.insert(TABLE_NAME, null, values);

			if (Log.IS_LOG) {
				Log.i(TAG, "create Subscription id=" + subscriptionId + " name " + name);
			}
			return (int) subscriptionId;
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Create New Status exception : " + e.toString());
			}
		}
		return -1;
	}

	public void updateSubscription(int subscriptionId, String name, String subscribeOfer,
			String subscribeKeywords, String unsubscribeKeywords, String subscribeReplay) {
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, name);
			values.put(COLUMN_SUBSCRIBE_OFFER, subscribeOfer);
			values.put(COLUMN_SUBSCRIBE_KEYWORDS, subscribeKeywords);
			values.put(COLUMN_UNSUBSCRIBE_KEYWORDS, unsubscribeKeywords);
			values.put(COLUMN_SUBSCRIBE_REPLAY, subscribeReplay);

			// All five text columns are overwritten, so a null argument clears its column. An id
			// with no row changes 0 rows and raises no error.
			int res = _database.update(TABLE_NAME, values, WHERE_ID,
					new String[] { String.valueOf(subscriptionId) });

			if (Log.IS_LOG) {
				Log.i(TAG, "update Subscription id " + subscriptionId + " name " + name + " updated raws=" + res);
			}

		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Update Message exception : " + e.toString());
			}
		}
	}

	/**
	 * Returns an empty list when the table has no rows. It returns null when the cursor is null or
	 * the query throws, so callers must handle both results.
	 */
	public ArrayList<SubscriptionData> getSubscriptions() {
		Cursor cursor = null;

		if (Log.IS_LOG) {
			Log.i(TAG, "getSubscriptions");
		}

		try {

			cursor = _database.query(TABLE_NAME, ALL_COLUMNS,
					null, null, null, null,
					ORDER_BY_INDEX);

			if (cursor == null) {
				return null;
			}

			ArrayList<SubscriptionData> subscriptions = new ArrayList<SubscriptionData>();

			while (cursor.moveToNext()) {
				subscriptions.add(initSubscriptionData(cursor));
			}

			return subscriptions;
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Error getStatuses", e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * The cursor must be positioned on a row queried with ALL_COLUMNS. Values are read by the
	 * ALL_INDEX positions, so any other projection would misread them.
	 */
	private SubscriptionData initSubscriptionData(Cursor cursor) {
		SubscriptionData subscription = new SubscriptionData();
		subscription.setId(cursor.getInt(ALL_INDEX_ID));
		subscription.setName(cursor.getString(ALL_INDEX_NAME));
		subscription.setSubscribeKeywords(cursor.getString(ALL_INDEX_SUBSCRIBE_KEYWORDS));
		subscription.setUnsubscribeKeywords(cursor.getString(ALL_INDEX_UNSUBSCRIBE_KEYWORDS));
		subscription.setSubscribeOffer(cursor.getString(ALL_INDEX_SUBSCRIBE_OFFER));
		subscription.setSubscribeReplay(cursor.getString(ALL_INDEX_SUBSCRIBE_REPLAY));
		return subscription;
	}

	/**
	 * A row matches when the keyword occurs in the subscribe or the unsubscribe keywords, as a
	 * plain substring with no word boundaries. For example "go" matches "GOLD" when
	 * the text is ASCII, because SQLite's LIKE ignores ASCII case.
	 */
	public SubscriptionData[] getSubscriptionsByKeyword(String keyword) {
		Cursor cursor = null;
		// keyword is bound as an argument, not concatenated into the SQL
		String where = COLUMN_SUBSCRIBE_KEYWORDS
				+ " LIKE ? OR " + COLUMN_UNSUBSCRIBE_KEYWORDS
				+ " LIKE ?";
		// Only the surrounding % signs are added here, so a % or _ inside keyword also acts as a
		// LIKE wildcard.
		String likeArg = "%" + keyword + "%";
		String[] whereArgs = { likeArg, likeArg };

		if (Log.IS_LOG) {
			Log.i(TAG, "getSubscriptionsByKeyword keyword=" + keyword);
		}

		try {

			cursor = _database.query(TABLE_NAME, ALL_COLUMNS, where,
					whereArgs, null, null, null);

			if (cursor == null) {
				return null;
			}

			// The array is sized from getCount before the loop, and ind fills it in cursor order.
			// No matching rows gives an empty array, while a null cursor or an exception gives
			// null.
			SubscriptionData[] subscriptions = new SubscriptionData[cursor
					.getCount()];
			int ind = 0;
			while (cursor.moveToNext()) {
				subscriptions[ind++] = initSubscriptionData(cursor);
			}

			return subscriptions;
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Error getSubscriptionById", e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public SubscriptionData getSubscriptionById(int subscriptionId) {
		Cursor cursor = null;

		if (Log.IS_LOG) {
			Log.i(TAG, "getSubscriptionById id=" + subscriptionId);
		}

		try {

			cursor = _database.query(TABLE_NAME, ALL_COLUMNS,
					WHERE_ID,
					new String[] { String.valueOf(subscriptionId) }, null, null,
					null);

			// _id is the primary key, so at most one row matches. An unknown id gives an empty
			// cursor, moveToFirst fails, and null is returned.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}

			return initSubscriptionData(cursor);
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Error getSubscriptionById", e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * true means the delete ran without throwing, not that a row was removed, because the row
	 * count from delete is ignored. Rows in subscribers that carry this subscription id are not
	 * touched here.
	 */
	public boolean deleteSubscription(int subscriptionId) {
		try {
			_database.delete(TABLE_NAME, WHERE_ID,
					new String[] { String.valueOf(subscriptionId) });
			return true;
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Delete Subscription exception : " + e.toString());
			}
		}
		return false;
	}

	public boolean existSubscriptionName(String name) {
		if (Log.IS_LOG) {
			Log.i(TAG, "existSubscriptionName name=" + name);
		}
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, new String[] { COLUMN_ID }, COLUMN_NAME + "=?",
					new String[] { name }, null, null, null);
			// This is an exact equality match on name; any matching row makes it true.
			return cursor != null && cursor.moveToFirst();
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "Error existSubscriptionName", e);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}
}
