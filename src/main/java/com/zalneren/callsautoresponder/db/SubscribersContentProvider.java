/*
 * Exposes the subscribers table of the database obtained from DbHandler as a read-only content
 * provider. query passes the caller's projection, selection and sort order straight to SQLite,
 * while insert, update and delete always throw SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalneren.utils.Log;

public class SubscribersContentProvider extends ContentProvider {
	
	private static final String TAG = "SubscribersContentProvider";

	private static final String authorities = "com.zalneren.driving.free.subscribers";
	private static final String contentProviderURL = "content://" + authorities;
	public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public String getType(Uri uri) {
		// Every uri reports the same directory MIME type.
		return "vnd.android.cursor.dir/" + authorities;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public boolean onCreate() {
		// Obtains the handler when the provider is created. The result is not kept, and query
		// obtains it again on each call.
		DbHandler.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (Log.IS_LOG) Log.i(TAG, "start query uri=" + uri.toString());
		
		DbHandler mDbHandler = DbHandler.getInstance(getContext());
		SQLiteDatabase db = mDbHandler.getDb();

		// The uri is not parsed. Every request reads the subscribers table, filtered only by the
		// caller's selection.
		Cursor qryResults = db.query("subscribers", projection, selection, selectionArgs, null, null,
				sortOrder);
		// Registers the cursor to be notified of changes announced on this uri.
		qryResults.setNotificationUri(getContext().getContentResolver(), uri);
	
		return qryResults;
	}

}
