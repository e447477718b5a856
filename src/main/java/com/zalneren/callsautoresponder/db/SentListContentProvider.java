/*
 * Read-only content provider that reports on the sending_mms_v2 table with raw SQL. The bare
 * authority URI returns one summary row per profile_id and run_id pair, with per-status counts for
 * statuses 1 to 5 computed by correlated subqueries; a caller selection is spliced in as a WHERE
 * clause before the grouping. The /details URI returns the individual rows for one profile and
 * run, with selectionArgs binding profile_id and run_id. The public INDEX_ constants give column
 * positions for each result shape, so code reading the cursors can use them. Any write throws
 * SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.utils.Log;

public class SentListContentProvider extends ContentProvider {
    private static final String TAG = "SentListContentProvider";

    private static final String authorities = "com.zalneren.driving.free.sentlist";
    private static final String contentProviderURL = "content://" + authorities;
    private static final String contentDetailsProviderURL = contentProviderURL + "/details";

    public static final Uri CONTENT_URI;
    public static final Uri CONTENT_DETAILS_URI;

    static {
        CONTENT_URI = Uri.parse( contentProviderURL );
        CONTENT_DETAILS_URI = Uri.parse( contentDetailsProviderURL );
    }

    /**
     * These follow the select list of GENERAL_LOG_SQL: _id at 0, profile_id at 1, status_name at
     * 2, run_id at 3, sending_time at 4, count_1 to count_5 at 5 to 9, start_time at 10 and
     * end_time at 11. GENERAL_SQL shares positions 0 to 9 but has no columns 10 and 11.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_PROFILE_ID = 1;
    public static final int INDEX_PROFILE_NAME = 2;
    public static final int INDEX_RUN_ID = 3;
    public static final int INDEX_SENDING_TIME = 4;
    public static final int INDEX_SENDING_COUNT = 5;
    public static final int INDEX_SENT_COUNT = 6;
    public static final int INDEX_ERROR_COUNT = 7;
    public static final int INDEX_CANCEL_COUNT = 8;
    public static final int INDEX_SENDING_PROCESS_COUNT = 9;
    public static final int INDEX_START_TIME = 10;
    public static final int INDEX_END_TIME = 11;

    /**
     * These follow the select list order of DETAILS_SQL; for example, message is at 7 and keywords
     * at 8.
     */
    public static final int INDEX_DETAILS_ID = 0;
    public static final int INDEX_DETAILS_PROFILE_ID = 1;
    public static final int INDEX_DETAILS_RUN_ID = 2;
    public static final int INDEX_DETAILS_SENDING_TIME = 3;
    public static final int INDEX_DETAILS_STATUS = 4;
    public static final int INDEX_DETAILS_CONT_LOOKUP = 5;
    public static final int INDEX_DETAILS_CONT_NUMBER = 6;
    public static final int INDEX_DETAILS_MESSAGE_ID = 7;
    public static final int INDEX_DETAILS_KEYWORDS = 8;

    /**
     * Each count_N subquery counts rows with status N for the same profile and run. Because the
     * subquery is grouped, a status with no rows yields no row, so the column is NULL rather than
     * 0. For example, a run with two status-1 rows and no status-3 rows gives count_1 = 2 and
     * count_3 = NULL. Non-aggregated columns such as _id and status_name come from one row of each
     * group, as SQLite allows.
     */
    static public final String GENERAL_SQL =
        "select s._id as _id, s.profile_id, s.status_name, s.run_id, s.sending_time, "
        + "( select count(s1.status) from sending_mms_v2 s1 where s1.status=1 and s1.profile_id = s.profile_id and s1.run_id = s.run_id group by s1.profile_id, s1.run_id, s1.status ) as count_1, "
        + "( select count(s2.status) from sending_mms_v2 s2 where s2.status=2 and s2.profile_id = s.profile_id and s2.run_id = s.run_id group by s2.profile_id, s2.run_id, s2.status ) as count_2, "
        + "( select count(s3.status) from sending_mms_v2 s3 where s3.status=3 and s3.profile_id = s.profile_id and s3.run_id = s.run_id group by s3.profile_id, s3.run_id, s3.status ) as count_3, "
        + "( select count(s4.status) from sending_mms_v2 s4 where s4.status=4 and s4.profile_id = s.profile_id and s4.run_id = s.run_id group by s4.profile_id, s4.run_id, s4.status ) as count_4, "
        + "( select count(s5.status) from sending_mms_v2 s5 where s5.status=5 and s5.profile_id = s.profile_id and s5.run_id = s.run_id group by s5.profile_id, s5.run_id, s5.status ) as count_5 "
        + "from sending_mms_v2 s ";

    /**
     * Starts with a space so it can follow either the table alias or an appended selection; groups
     * are ordered by the sending_time of their representative row, newest first.
     */
    static public final String GENERAL_SQL_GROUP_AND_ORDER =
        " group by s.profile_id, s.run_id"
        + " order by s.sending_time desc";

    /**
     * Extends the summary with the first and last sending time of each run. Grouping and ordering
     * are built in, so there is no place to splice a selection.
     */
    static public final String GENERAL_LOG_SQL =
        "select s._id as _id, s.profile_id, s.status_name, s.run_id, s.sending_time, "
        + "( select count(s1.status) from sending_mms_v2 s1 where s1.status=1 and s1.profile_id = s.profile_id and s1.run_id = s.run_id group by s1.profile_id, s1.run_id, s1.status ) as count_1, "
        + "( select count(s2.status) from sending_mms_v2 s2 where s2.status=2 and s2.profile_id = s.profile_id and s2.run_id = s.run_id group by s2.profile_id, s2.run_id, s2.status ) as count_2, "
        + "( select count(s3.status) from sending_mms_v2 s3 where s3.status=3 and s3.profile_id = s.profile_id and s3.run_id = s.run_id group by s3.profile_id, s3.run_id, s3.status ) as count_3, "
        + "( select count(s4.status) from sending_mms_v2 s4 where s4.status=4 and s4.profile_id = s.profile_id and s4.run_id = s.run_id group by s4.profile_id, s4.run_id, s4.status ) as count_4, "
        + "( select count(s5.status) from sending_mms_v2 s5 where s5.status=5 and s5.profile_id = s.profile_id and s5.run_id = s.run_id group by s5.profile_id, s5.run_id, s5.status ) as count_5, "
        + "min(s.sending_time) as start_time, "
        + "max(s.sending_time) as end_time "
        + "from sending_mms_v2 s "
        + " group by s.profile_id, s.run_id"
        + " order by s.sending_time desc";

    /**
     * Exactly two arguments must be supplied, profile_id first and run_id second.
     */
    public static final String DETAILS_SQL =
        "select _id" +
        ", profile_id" +
        ", run_id" +
        ", sending_time" +
        ", status" +
        ", lookup" +
        ", phone_number" +
        ", message" +
        ", keywords" +
        " from sending_mms_v2 where " +
        "profile_id=? AND run_id=?";

    public static final int CODE_GENERAL = 1;
    public static final int CODE_DETAILS = 2;

    /**
     * It is filled by the static block further down, and static initializers run in textual order,
     * so that block must stay after this declaration.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

    //  Mime types of queries
    @Override
    public String getType( Uri url ) {
        String result = null;

        // An unrecognised URI falls through to the empty default and returns null.
        switch ( sUriMatcher.match( url ) ) {
        case CODE_GENERAL:
            result = "vnd.android.cursor.dir/com.zalneren.sentlist";
            break;
        case CODE_DETAILS:
            result = "vnd.android.cursor.item/com.zalneren.sentlist/details";
            break;
        default:
        }
        return result;
    }

    static {
        // The bare authority maps to the summary query, and the "details" path maps to per-row
        // details.
        sUriMatcher.addURI( authorities, null, CODE_GENERAL );
        sUriMatcher.addURI( authorities, "details", CODE_DETAILS );
    }

    @Override
    public boolean onCreate() {
        DbHandler.getInstance( getContext() );
        return true;
    }

    //  Query data from the table
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        if ( Log.IS_LOG ) {
            Log.i( TAG, "start query uri=" + uri.toString() );
        }

        Cursor cursor;

        // Any URI other than details, including an unrecognised one, gets the summary query.
        switch ( sUriMatcher.match( uri ) ) {
        case CODE_DETAILS:
            if ( Log.IS_LOG ) {
                Log.i( TAG, "start DETAILS_SQL query SQL=" + DETAILS_SQL );
            }
            // The caller's projection, selection and sortOrder are ignored here; only
            // selectionArgs reach the fixed SQL.
            cursor = DbHandler.getInstance( getContext() ).getDb().rawQuery( DETAILS_SQL, selectionArgs );
            break;
        default:
            StringBuilder sql = new StringBuilder( GENERAL_SQL );

            // The selection is inserted as raw SQL ahead of the grouping, and projection and
            // sortOrder are ignored. For example, selection "s.profile_id=?" with args {"4"}
            // produces "... from sending_mms_v2 s where s.profile_id=? group by s.profile_id,
            // s.run_id order by s.sending_time desc".
            if ( !TextUtils.isEmpty( selection ) ) {
                sql.append( "where " ).append( selection );
            }
            sql.append( GENERAL_SQL_GROUP_AND_ORDER );

            if ( Log.IS_LOG ) {
                Log.i( TAG, "start CODE_GENERAL query SQL=" + sql );
            }
            cursor = DbHandler.getInstance( getContext() ).getDb().rawQuery( sql.toString(), selectionArgs );
            break;
        }

        // Registers the cursor for change notifications on the requested URI, so it is the summary
        // URI or the details URI as the caller asked.
        cursor.setNotificationUri( getContext().getContentResolver(), uri );
        return cursor;
    }

    //  Not supported
    @Override
    public Uri insert(Uri _uri, ContentValues _initialValues) {
        throw new SQLException( "Read-only access is allowed" );
    }

    // Not supported
    @Override
    public int delete(Uri _uri, String _selection, String[] _selectionArgs) {
        throw new SQLException( "Read-only access is allowed" );
    }

    // Not supported
    @Override
    public int update(Uri _uri, ContentValues _values, String _selection, String[] _selectionArgs) {
        throw new SQLException( "Read-only access is allowed" );
    }
}
