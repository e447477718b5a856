/*
 * Opens the app's SQLite database at version 4. Only when the file is first created does it run
 * every CREATE_TABLE statement and then fill default rows. onUpgrade only logs, so a version
 * change alters no existing table.
 */
package com.zalneren.callsautoresponder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalneren.utils.Log;

/**
 * Creates the app's tables and their first rows. It runs inside DbHandler's constructor, so
 * nothing on this path may call DbHandler.getInstance.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "DbOpenHelper";

	private static final String DB_NAME = "callsautoresponder.db";
	/**
	 * Raising this makes existing installs call onUpgrade; onCreate runs only for a database that
	 * does not exist yet.
	 */
	private static final int DB_VERSION = 4;

	private static final String[] CREATE_TABLES = {
		AttachmentsTbl.CREATE_TABLE,
		BlockListTbl.CREATE_TABLE,
		ContactListsV2Tbl.CREATE_TABLE,
		GeneralSubscriptionTbl.CREATE_TABLE,
		IaBillingTbl.CREATE_TABLE,
		KeywordIaBillingTbl.CREATE_TABLE,
		KeywordSubscriptionsTbl.CREATE_TABLE,
		LogsTbl.CREATE_TABLE,
		MenuCategoryTbl.CREATE_TABLE,
		MenuTbl.CREATE_TABLE,
		MessagesTbl.CREATE_TABLE,
		ProfilersTbl.CREATE_TABLE,
		ResponseListTbl.CREATE_TABLE,
		SendingMessagesTbl.CREATE_TABLE,
		SettingsTbl.CREATE_TABLE,
		StatusTypesTbl.CREATE_TABLE,
		StatusesTbl.CREATE_TABLE,
		SubscribersTbl.CREATE_TABLE,
		SubscriptionsTbl.CREATE_TABLE
	};

	/**
	 * Kept for the seeding calls in onCreate, each of which takes a Context.
	 */
	private Context _context;

	public DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (Log.IS_LOG) Log.i(TAG, "onCreate");
		// Every table is created before any seeding, so each seeding call below runs against the
		// full schema.
		for (String createTable : CREATE_TABLES) {
			db.execSQL(createTable);
		}
		DbHandler.initDefaultStatuses(_context, db);
		SettingsTbl.initDefault(_context, db);
		IaBillingTbl.initDefault(_context, db);
		GeneralSubscriptionTbl.initDefault(_context, db);
		KeywordIaBillingTbl.initDefault(_context, db);
		KeywordSubscriptionsTbl.addBuildInKeywordSubscription(db);
		MenuCategoryTbl.initDefault(_context, db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (Log.IS_LOG) Log.i(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
	}
}
