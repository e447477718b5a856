/*
 * Backs the contacts authority in tests with one in-memory SQLite database: onCreate builds three
 * tables and five views, query maps each matched URI to a view plus extra WHERE clauses, and
 * insert, update and delete write the base tables and then notify observers of the contacts
 * authority URI. Deletes and updates find their rows by running the same query path with a
 * projection of _id, so they touch exactly the rows a query on that URI would return. The Where
 * helper puts provider clauses ahead of the caller's selection and keeps the bound arguments in
 * the same order. addContact goes through the application's resolver, so install must run first.
 */
package com.zalneren.callsautoresponder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory stand-in for the contacts provider, which Robolectric lacks. It keeps raw contacts,
 * data rows and groups in an in-memory SQLite database and answers the URIs the app uses through
 * views computed at query time.
 * <p>
 * Simplifications: each raw contact is its own aggregate contact (contact _id = raw contact _id),
 * the lookup key is "L" + that id, every contact is in a visible group, and deletes are immediate
 * (no "deleted" flag is ever set to 1). The display name is given + " " + family of the
 * StructuredName row, else its data1, else the first phone number.
 * <p>
 * Install it at the start of a test with {@code FakeContactsProvider.install();}. Robolectric drops
 * the registration after each test, and each install starts with an empty store.
 */
public class FakeContactsProvider extends ContentProvider {

    /**
     * Codes returned by MATCHER. Both lookup URI forms share CONTACT_LOOKUP, and contacts/filter
     * with no text shares CONTACTS, so it lists every contact.
     */
    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_LOOKUP = 3, CONTACT_FILTER = 4,
            RAW = 10, RAW_ID = 11, DATA = 20, DATA_ID = 21, PHONES = 22, PHONES_ID = 23,
            GROUPS = 30, GROUP_ID = 31, GROUPS_SUMMARY = 32, PHONE_LOOKUP = 40;

    /**
     * An unknown URI matches as NO_MATCH (-1), which query, insert, update and ids each reject
     * with IllegalArgumentException.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        // The trailing id is never read; only the lookup key in segment 2 filters the rows.
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(a, "contacts/filter", CONTACTS);
        MATCHER.addURI(a, "contacts/filter/*", CONTACT_FILTER);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        // These are matched as text, since '#' in data/# accepts digits only.
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONES_ID);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUP_ID);
        MATCHER.addURI(a, "groups_summary", GROUPS_SUMMARY);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
    }

    /**
     * Mimetypes as quoted SQL literals, so they can be spliced into view definitions and
     * selections, where DDL can't bind arguments.
     */
    private static final String NAME = q(StructuredName.CONTENT_ITEM_TYPE);
    private static final String PHONE = q(Phone.CONTENT_ITEM_TYPE);
    private static final String MEMBER = q(GroupMembership.CONTENT_ITEM_TYPE);

    /**
     * Created in onCreate with a null path, so it lives only in memory; every query and write uses
     * it.
     */
    private SQLiteDatabase db;

    /**
     * Registers a fresh, empty provider for {@link ContactsContract#AUTHORITY} and returns it.
     */
    public static FakeContactsProvider install() {
        // Robolectric creates the provider, calls its onCreate and registers it under the
        // authority, so the returned object is the one the test's resolver reaches.
        return Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a contact the way a contacts app would (one raw contact, a name row and a mobile phone
     * row) through the installed provider, and returns its contact id (= raw contact id). Null
     * values are left out.
     */
    public static long addContact(String givenName, String familyName, String phone,
                                  String accountName, String accountType) {
        // The insert returns a URI ending in the new row id (see insert), which parseId reads back
        // as the raw contact id.
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, accountName);
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, id);
        // The name row is inserted even when both names are null; v_contacts then trims the lone
        // space to an empty string, falls back to data1 (also null here), and finally to the first
        // phone number. Given "Ann" and no family name gives "Ann ", trimmed to "Ann".
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, givenName);
        name.put(StructuredName.FAMILY_NAME, familyName);
        cr.insert(Data.CONTENT_URI, name);
        // Without a phone no phone row exists, so the contact's has_phone_number is 0 and it has
        // no display name when both names are null too.
        if (phone != null) {
            ContentValues number = new ContentValues();
            number.put(Data.RAW_CONTACT_ID, id);
            number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            number.put(Phone.NUMBER, phone);
            number.put(Phone.TYPE, Phone.TYPE_MOBILE);
            cr.insert(Data.CONTENT_URI, number);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder dataCols = new StringBuilder();
        // Appends ", data1 TEXT" through ", data14 TEXT"; with data15 as BLOB these are the
        // generic columns behind Phone.NUMBER (data1), Phone.TYPE (data2),
        // StructuredName.GIVEN_NAME (data2) and FAMILY_NAME (data3).
        for (int i = 1; i <= 14; i++) {
            dataCols.append(", data").append(i).append(" TEXT");
        }
        // deleted defaults to 0 and delete removes rows outright, so the r.deleted = 0 filter in
        // v_contacts only drops rows written with deleted set by an update or insert.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0"
                + dataCols + ", data15 BLOB)");
        // group_visible defaults to 0, yet every contact reports in_visible_group as 1 regardless
        // of groups.
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                + " account_name TEXT, account_type TEXT, system_id TEXT, sourceid TEXT,"
                + " group_visible INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
        // One contact per raw contact.
        db.execSQL("CREATE VIEW v_contacts AS SELECT r._id AS _id, 'L' || r._id AS lookup,"
                + " COALESCE((SELECT COALESCE(NULLIF(TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, '')), ''), data1)"
                + "   FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = " + NAME + " LIMIT 1),"
                + "  (SELECT data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = " + PHONE
                + "   ORDER BY d._id LIMIT 1)) AS display_name,"
                + " EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = " + PHONE
                + ") AS has_phone_number, 1 AS in_visible_group"
                + " FROM raw_contacts r WHERE r.deleted = 0");
        // LEFT JOIN keeps raw contacts that v_contacts filters out, with a null display name;
        // contact_id equals the raw id.
        db.execSQL("CREATE VIEW v_raw_contacts AS SELECT r._id AS _id, r._id AS contact_id,"
                + " r.account_name AS account_name, r.account_type AS account_type, r.deleted AS deleted,"
                + " c.display_name AS display_name, c.display_name AS display_name_primary"
                + " FROM raw_contacts r LEFT JOIN v_contacts c ON c._id = r._id");
        // Inner joins drop data rows whose raw contact is gone or flagged deleted; d.* keeps every
        // data column so callers can project the generic names.
        db.execSQL("CREATE VIEW v_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.lookup AS lookup,"
                + " c.display_name AS display_name, c.has_phone_number AS has_phone_number,"
                + " c.in_visible_group AS in_visible_group, r.account_name AS account_name,"
                + " r.account_type AS account_type"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN v_contacts c ON c._id = r._id");
        // Here _id is the contact id, while data_id holds the data row id that the phone lookup
        // filter in query selects on.
        db.execSQL("CREATE VIEW v_phone_lookup AS SELECT contact_id AS _id, _id AS data_id, lookup,"
                + " display_name, has_phone_number, in_visible_group, data1 AS number, data2 AS type,"
                + " data3 AS label FROM v_data WHERE mimetype = " + PHONE);
        // summ_count counts distinct raw contacts with a membership row whose data1 names the
        // group, so two membership rows of one contact count once.
        db.execSQL("CREATE VIEW v_groups AS SELECT g.*, (SELECT COUNT(DISTINCT d.raw_contact_id) FROM data d"
                + " WHERE d.mimetype = " + MEMBER + " AND d.data1 = g._id) AS summ_count FROM groups g");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The caller's selection goes in first; each and() then puts its clause and arguments in
        // front.
        Where w = new Where(selection, selectionArgs);
        String view;
        switch (match(uri)) {
            case CONTACT_LOOKUP:
                // Path segments are contacts, lookup, key[, id], so contacts/lookup/L5/5 filters
                // on lookup = 'L5' and then falls through to pick the view.
                w.and("lookup = ?", uri.getPathSegments().get(2));
                // fall through
            case CONTACTS:
                view = "v_contacts";
                break;
            case CONTACT_ID:
                view = "v_contacts";
                // parseId reads the last segment as a long, so the number can be spliced into the
                // SQL without binding.
                w.and("_id = " + ContentUris.parseId(uri));
                break;
            case CONTACT_FILTER:
                view = "v_contacts";
                // SQLite LIKE ignores ASCII case, so filter text "ann" matches "Ann Lee".
                w.and("display_name LIKE ?", "%" + uri.getLastPathSegment() + "%");
                break;
            case RAW_ID:
                w.and("_id = " + ContentUris.parseId(uri));
                // fall through
            case RAW:
                view = "v_raw_contacts";
                // account_name and account_type query parameters become equality clauses, for
                // single-row URIs too.
                accountParams(uri, w);
                break;
            case DATA_ID:
                w.and("_id = " + ContentUris.parseId(uri));
                // fall through
            case DATA:
                view = "v_data";
                break;
            case PHONES_ID:
                w.and("_id = " + ContentUris.parseId(uri));
                // fall through
            case PHONES:
                view = "v_data";
                // With an id this adds both clauses, so the id of a non-phone data row gives an
                // empty cursor.
                w.and("mimetype = " + PHONE);
                break;
            case GROUP_ID:
                w.and("_id = " + ContentUris.parseId(uri));
                // fall through
            case GROUPS:
            case GROUPS_SUMMARY:
                view = "v_groups";
                accountParams(uri, w);
                break;
            case PHONE_LOOKUP:
                view = "v_phone_lookup";
                // The list always starts with -1, so it is never empty and matches nothing when no
                // number fits.
                w.and("data_id IN (" + TextUtils.join(",", matchingPhoneRows(uri.getLastPathSegment())) + ")");
                break;
            default:
                throw new IllegalArgumentException("FakeContactsProvider: unsupported query " + uri);
        }
        Cursor c = db.query(view, projection, w.sql, w.args(), null, null, sortOrder);
        // Lets cursors hear the change that notifyChange announces after each write.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Ids of the phone data rows whose number matches, loosely, the given one. */
    private List<Long> matchingPhoneRows(String number) {
        List<Long> ids = new ArrayList<>();
        // AUTOINCREMENT ids start at 1, so -1 selects no row; it only keeps the IN list non-empty.
        ids.add(-1L);
        try (Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = " + PHONE, null)) {
            while (c.moveToNext()) {
                // Rows with a null number are skipped before the loose comparison.
                if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), number)) {
                    ids.add(c.getLong(0));
                }
            }
        }
        return ids;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works on a copy so copyParam never changes the caller's values.
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        String table;
        switch (match(uri)) {
            case RAW:
                table = "raw_contacts";
                // Account parameters on the URI fill in only columns the values don't already set.
                copyParam(uri, v, RawContacts.ACCOUNT_NAME);
                copyParam(uri, v, RawContacts.ACCOUNT_TYPE);
                break;
            case DATA:
                table = "data";
                // Both columns are NOT NULL; checking here gives a message listing the values
                // instead of a constraint error.
                if (!v.containsKey(Data.RAW_CONTACT_ID) || !v.containsKey(Data.MIMETYPE)) {
                    throw new IllegalArgumentException("data insert needs raw_contact_id and mimetype: " + v);
                }
                break;
            case GROUPS:
                table = "groups";
                break;
            default:
                throw new IllegalArgumentException("FakeContactsProvider: unsupported insert " + uri);
        }
        // insertOrThrow raises SQLException on a constraint failure instead of returning -1.
        long id = db.insertOrThrow(table, null, v);
        notifyChange();
        // clearQuery drops account parameters, so the result looks like .../raw_contacts/7 and
        // parseId reads 7.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int kind = match(uri);
        // The list holds -1 plus the matching ids, so an empty match deletes nothing.
        List<Long> ids = ids(kind, uri, selection, selectionArgs);
        String in = " IN (" + TextUtils.join(",", ids) + ")";
        int count;
        switch (kind) {
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONES_ID:
                count = db.delete("data", "_id" + in, null);
                break;
            case GROUPS:
            case GROUP_ID:
                // Deleting a group also removes membership rows that point at it, so summ_count
                // elsewhere stays right.
                db.delete("data", "mimetype = " + MEMBER + " AND data1" + in, null);
                count = db.delete("groups", "_id" + in, null);
                break;
            // Covers contact and raw contact URIs; contact ids equal raw ids, so the same list
            // removes the data rows first and then the raw rows.
            default: // a contact and its single raw contact go together
                db.delete("data", "raw_contact_id" + in, null);
                count = db.delete("raw_contacts", "_id" + in, null);
        }
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int kind = match(uri);
        // Contact URIs map to no table and are rejected here before ids runs.
        String table = kind == RAW || kind == RAW_ID ? "raw_contacts"
                : kind == GROUPS || kind == GROUP_ID ? "groups"
                : kind == DATA || kind == DATA_ID || kind == PHONES || kind == PHONES_ID ? "data" : null;
        if (table == null) {
            throw new IllegalArgumentException("FakeContactsProvider: unsupported update " + uri);
        }
        // The values go to the base table unchanged, so column names must be real table columns,
        // not view aliases.
        int count = db.update(table, values,
                "_id IN (" + TextUtils.join(",", ids(kind, uri, selection, selectionArgs)) + ")", null);
        notifyChange();
        return count;
    }

    /** The ids of the rows that a delete or update on this uri and selection addresses. */
    private List<Long> ids(int kind, Uri uri, String selection, String[] selectionArgs) {
        // Filter, lookup and summary URIs are read-only views, and NO_MATCH has no table.
        if (kind == GROUPS_SUMMARY || kind == PHONE_LOOKUP || kind == CONTACT_FILTER || kind == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("FakeContactsProvider: unsupported write " + uri);
        }
        List<Long> ids = new ArrayList<>();
        ids.add(-1L);
        // Reuses query so URI ids, account parameters and the caller's selection all apply; the
        // cursor closes after the loop.
        try (Cursor c = query(uri, new String[]{"_id"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private void notifyChange() {
        // Announced on the authority root for every write, whatever table changed.
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    private static int match(Uri uri) {
        return MATCHER.match(uri);
    }

    /**
     * Each parameter present adds one bound clause; absent ones add nothing.
     */
    private static void accountParams(Uri uri, Where w) {
        for (String name : new String[]{RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}) {
            String value = uri.getQueryParameter(name);
            if (value != null) {
                w.and(name + " = ?", value);
            }
        }
    }

    private static void copyParam(Uri uri, ContentValues v, String name) {
        String value = uri.getQueryParameter(name);
        if (value != null && !v.containsKey(name)) {
            v.put(name, value);
        }
    }

    /**
     * No escaping is done; it is only applied to the mimetype constants.
     */
    private static String q(String s) {
        return "'" + s + "'";
    }

    /** A selection with its arguments; clauses added by the provider come before the caller's. */
    private static class Where {
        /**
         * Null means no filter at all.
         */
        String sql;
        final List<String> prefixArgs = new ArrayList<>();
        final String[] callerArgs;

        Where(String selection, String[] args) {
            // Parentheses keep an OR in the caller's selection from binding to the provider's AND.
            sql = TextUtils.isEmpty(selection) ? null : "(" + selection + ")";
            callerArgs = args == null ? new String[0] : args;
        }

        void and(String clause, String... args) {
            // For selection "a = ? OR b = ?" with args x, y, and("lookup = ?", "L5") gives "lookup
            // = ? AND (a = ? OR b = ?)" with args L5, x, y; since each clause and its arguments
            // both go to the front, order stays matched.
            sql = sql == null ? clause : clause + " AND " + sql;
            prefixArgs.addAll(0, java.util.Arrays.asList(args));
        }

        String[] args() {
            List<String> all = new ArrayList<>(prefixArgs);
            all.addAll(java.util.Arrays.asList(callerArgs));
            // Null instead of an empty array when nothing is bound, which db.query accepts.
            return all.isEmpty() ? null : all.toArray(new String[0]);
        }
    }
}
