/*
 * Read-only content provider exposing the profilers table through the database handle shared by
 * DbHandler. There is no path matching: every URI under the authority runs the same query, passing
 * the caller's projection, selection, arguments and sort order straight to SQLiteDatabase.query.
 * Insert, delete and update each throw SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalneren.utils.Log;

public class ProfileContentProvider extends ContentProvider {
    private static final String TAG = "ProfileContentProvider";
    private static final String authorities = "com.zalneren.driving.free.profilers";
    private static final String contentProviderURL = "content://" + authorities;
    public static final Uri CONTENT_URI;

    static {
        CONTENT_URI = Uri.parse( contentProviderURL );
    }

    @Override
    public boolean onCreate() {
        // Only creates the shared handler early; the instance is not kept, and query fetches it
        // again.
        DbHandler.getInstance( getContext() );
        return true;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        if ( Log.IS_LOG ) {
            Log.i( TAG, "start query uri=" + uri.toString() );
        }

        SQLiteDatabase db = DbHandler.getInstance( getContext() ).getDb();
        Cursor c = db.query(
                "profilers",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        // Ties the cursor to the requested URI, so a notifyChange on that URI tells observers the
        // data changed.
        c.setNotificationUri( getContext().getContentResolver(), uri );
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // The same directory MIME type is returned for every URI, since the provider does not
        // distinguish paths.
        return "vnd.android.cursor.dir/" + authorities;
    }

    @Override
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        throw new SQLException( "Read-only access is allowed" );
    }

    @Override
    public int delete(Uri _uri, String _selection, String[] _selectionArgs) {
        throw new SQLException( "Read-only access is allowed" );
    }

    @Override
    public int update(Uri _uri, ContentValues _values, String _selection,
            String[] _selectionArgs) {
        throw new SQLException( "Read-only access is allowed" );
    }
}
