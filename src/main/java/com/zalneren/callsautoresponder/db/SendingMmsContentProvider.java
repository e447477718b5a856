/*
 * Read-only content provider over the sending_mms_v2 table, using the shared DbHandler database. A
 * UriMatcher separates the bare authority URI, which means all rows, from a URI with one numeric
 * path segment, which means one row by _id. For a single row, an _id condition is ANDed onto the
 * caller's selection. Rows come back ordered by _id unless the caller supplies a sort order, and
 * every write method throws SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.utils.Log;

public class SendingMmsContentProvider extends ContentProvider {
    private static final int ALL_ROWS = 1;
    private static final int SINGLE_ROW = 2;
    private static final String authorities = "com.zalneren.driving.free.sending.mms";
    private static final String contentProviderURL = "content://" + authorities;
    private static final UriMatcher uriMatcher;
    public static final Uri CONTENT_URI;

    static {
        CONTENT_URI = Uri.parse( contentProviderURL );
    }

    static {
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
        uriMatcher.addURI( authorities, null, ALL_ROWS );
        uriMatcher.addURI( authorities, "#", SINGLE_ROW );
    }

    @Override
    public boolean onCreate() {
        DbHandler.getInstance( getContext() );
        return true;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if ( Log.IS_LOG ) {
            Log.i( "SendingMmsContentProvider.query()", "performing a query against the SendingMms table" );
        }

        if ( uriMatcher.match( uri ) == SINGLE_ROW ) {
            // For example, selection "status=1" with a URI ending in /42 becomes "(status=1) AND
            // _id = 42", and an empty selection becomes "_id = 42". The parentheses keep an OR in
            // the caller's text from escaping the _id filter. The segment is digits only, because
            // it matched "#".
            selection = new StringBuilder( TextUtils.isEmpty( selection ) ? "" : "(" + selection + ")" )
                .append( TextUtils.isEmpty( selection ) ? "" : " AND " )
                .append( "_id" )
                .append( " = " )
                .append( uri.getPathSegments().get( 0 ) )
                .toString();
        } else {
            // Every other URI, including one the matcher does not recognise, queries the whole
            // table. A null selection becomes an empty string, which the query builder treats as
            // no WHERE clause.
            selection = new StringBuilder( TextUtils.isEmpty( selection ) ? "" : selection )
                .toString();
        }

        // With no caller order, rows come back in _id order.
        sortOrder = TextUtils.isEmpty( sortOrder ) ? "_id" : sortOrder;

        SQLiteDatabase db = DbHandler.getInstance( getContext() ).getDb();
        Cursor c = db.query(
                "sending_mms_v2",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        c.setNotificationUri( getContext().getContentResolver(), uri );
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Unlike query, which falls back to all rows, an unrecognised URI here throws
        // IllegalArgumentException.
        switch ( uriMatcher.match( uri ) ) {
        case ALL_ROWS:
            return "vnd.android.cursor.dir/com.zalneren.uinbox";
        case SINGLE_ROW:
            return "vnd.android.cursor.item/messages";
        default:
            throw new IllegalArgumentException( "Unsupported URI: " + uri );
        }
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
    public int update(Uri _uri, ContentValues _values, String _selection, String[] _selectionArgs) {
        throw new SQLException( "Read-only access is allowed" );
    }
}
