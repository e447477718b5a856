/*
 * Exposes the keywordiabilling table for reading through the shared database from DbHandler. Only
 * query does any work. Insert and getType return null, and delete and update return 0 without
 * touching the database.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalneren.utils.Log;

public class KeywordBillingContentProvider extends ContentProvider {
    private static final String TAG = "KeywordContentProvider";

    private static final String authorities = "com.zalneren.driving.free.keyword.billing";
    private static final String contentProviderURL = "content://" + authorities;
    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);


    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues args) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // No database is opened here; each query fetches the database from DbHandler with the
        // provider's context.
        return true;
    }

    /**
     * The uri is only logged and used for change notification; it does not choose the table. The
     * projection, selection, selection arguments and sort order go straight to
     * SQLiteDatabase.query.
     */
    @Override
    public Cursor query(Uri uri, String[] args, String where, String[] select,
                        String order) {
        if (Log.IS_LOG)
            Log.i(TAG, "start query uri=" + uri.toString());
        Cursor c = DbHandler.getInstance(getContext()).getDb().query("keywordiabilling", args, where,
                select, null, null, order);

        // Registers the cursor on the request uri, so observers that notify that uri through the
        // content resolver cause it to refresh.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues args, String where, String[] select) {
        return 0;
    }
}
