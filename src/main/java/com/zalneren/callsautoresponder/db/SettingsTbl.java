/*
 * Maps per-profile responder settings between SettingsHandler.Data objects and the SQLite table
 * "settings", one row per profile_id. The CREATE_TABLE text, the COLUMNS_ALL projection and the
 * INDEX_ALL_* positions all describe the same column order, so a column change must be made in all
 * three. Callers use save(), which calls isExist() to pick edit() or add(); getData() reads a row
 * back into a Data object. The static initDefault() seeds one row from the handler's old-style
 * settings when the database is first filled. Every instance method works on the database handle
 * passed to the constructor.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * Has no state except the database handle, so any number of instances may wrap the same database.
 */
public class SettingsTbl {

    private static final String TAG = "MenuTbl";

    public static final String TABLE_NAME = "settings";

    // ============= create table========================
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PROFILE_ID = "profile_id";
    /**
     * The stored column name ("only_ones_replay") differs in spelling from the constant's name, so
     * SQL must always go through the constant and never through a hand-typed name.
     */
    public static final String COLUMN_ONLY_ONCE_REPLAY = "only_ones_replay";
    public static final String COLUMN_CONTACTS_ONLY = "contacts_only";
    public static final String COLUMN_NON_CONTACTS_ONLY = "non_contacts_only";
    public static final String COLUMN_CALLS_ONLY = "calls_only";
    public static final String COLUMN_SMS_ONLY = "sms_only";
    public static final String COLUMN_SILENT = "silent";
    public static final String COLUMN_VIBRATE_OFF = "vibrate_off";
    public static final String COLUMN_SHORTER_DAYS = "shorter_days";
    public static final String COLUMN_LONGER_DAYS = "longer_days";
    public static final String COLUMN_TEXT_TO_SPEECH = "text_to_speech";
    public static final String COLUMN_ONLY_PERSONILIZED = "only_personalised";
    public static final String COLUMN_EVEN_ANSWERED = "even_answered";
    public static final String COLUMN_NOT_REPLAY_EMERGENCY = "not_replay_emergency";
    public static final String COLUMN_SILENT_KEYWORD = "silent_keyword";
    public static final String COLUMN_VIBRATE_OFF_KEYWORD = "vibrate_off_keyword";
    public static final String COLUMN_ANSWER_ONCE_IN_MIN = "once_in_min";
    public static final String COLUMN_SPEECH_RATE = "speech_rate";
    public static final String COLUMN_DUAL_SIM_MODE_ON = "dual_sim_mode_on";
    public static final String COLUMN_REPLAY_FROM_NUMBER = "replay_from_number";

    // ===== create table =======
    public static final String CREATE_TABLE = new StringBuffer()

            .append("create table ")

            .append(TABLE_NAME)

            .append("(")

            .append(COLUMN_ID).append(" integer primary key autoincrement, ")

            .append(COLUMN_PROFILE_ID).append(" integer, ")

            .append(COLUMN_ONLY_ONCE_REPLAY).append(" boolean, ")

            .append(COLUMN_CONTACTS_ONLY).append(" boolean, ")

            .append(COLUMN_NON_CONTACTS_ONLY).append(" boolean, ")

            .append(COLUMN_CALLS_ONLY).append(" boolean, ")

            .append(COLUMN_SMS_ONLY).append(" boolean, ")

            .append(COLUMN_SILENT).append(" boolean, ")

            .append(COLUMN_VIBRATE_OFF).append(" boolean, ")

            .append(COLUMN_SHORTER_DAYS).append(" integer, ")

            .append(COLUMN_LONGER_DAYS).append(" integer, ")

            .append(COLUMN_TEXT_TO_SPEECH).append(" boolean, ")

            .append(COLUMN_ONLY_PERSONILIZED).append(" boolean, ")

            .append(COLUMN_EVEN_ANSWERED).append(" boolean, ")

            .append(COLUMN_NOT_REPLAY_EMERGENCY).append(" boolean, ")

            .append(COLUMN_SILENT_KEYWORD).append(" boolean, ")

            .append(COLUMN_VIBRATE_OFF_KEYWORD).append(" boolean, ")

            .append(COLUMN_ANSWER_ONCE_IN_MIN).append(" integer, ")

            .append(COLUMN_SPEECH_RATE).append(" float, ")

            .append(COLUMN_DUAL_SIM_MODE_ON).append(" boolean, ")

            .append(COLUMN_REPLAY_FROM_NUMBER).append(" varchar(22) ")

            .append(")")

            .toString();

    /**
     * Zero-based positions in COLUMNS_ALL, for reading a cursor built from that projection; for
     * example, INDEX_ALL_SPEECH_RATE = 18 only holds while speech_rate is the 19th entry there.
     */
    public static final int INDEX_ALL_ID = 0;
    public static final int INDEX_ALL_PROFILE_ID = 1;
    public static final int INDEX_ALL_ONLY_ONCE_REPLAY = 2;
    public static final int INDEX_ALL_CONTACTS_ONLY = 3;
    public static final int INDEX_ALL_NON_CONTACTS_ONLY = 4;
    public static final int INDEX_ALL_CALLS_ONLY = 5;
    public static final int INDEX_ALL_SMS_ONLY = 6;
    public static final int INDEX_ALL_SILENT = 7;
    public static final int INDEX_ALL_VIBRATE_OFF = 8;
    public static final int INDEX_ALL_SHORTER_DAYS = 9;
    public static final int INDEX_ALL_LONGER_DAYS = 10;
    public static final int INDEX_ALL_TEXT_TO_SPEECH = 11;
    public static final int INDEX_ALL_ONLY_PERSONILIZED = 12;
    public static final int INDEX_ALL_EVEN_ANSWERED = 13;
    public static final int INDEX_ALL_NOT_REPLAY_EMERGENCY = 14;
    public static final int INDEX_ALL_SILENT_KEYWORD = 15;
    public static final int INDEX_ALL_VIBRATE_OFF_KEYWORD = 16;
    public static final int INDEX_ALL_ANSWER_ONCE_IN_MIN = 17;
    public static final int INDEX_ALL_SPEECH_RATE = 18;
    public static final int INDEX_ALL_DUAL_SIM_MODE_ON = 19;
    public static final int INDEX_ALL_REPLAY_FROM_NUMBER = 20;

    // columns for get all data
    public static final String[] COLUMNS_ALL = new String[]{

            COLUMN_ID, // 0
            COLUMN_PROFILE_ID, // 1
            COLUMN_ONLY_ONCE_REPLAY, // 2
            COLUMN_CONTACTS_ONLY, // 3
            COLUMN_NON_CONTACTS_ONLY, // 4
            COLUMN_CALLS_ONLY, // 5
            COLUMN_SMS_ONLY, // 6
            COLUMN_SILENT, // 7
            COLUMN_VIBRATE_OFF, // 8
            COLUMN_SHORTER_DAYS, // 9
            COLUMN_LONGER_DAYS, // 10
            COLUMN_TEXT_TO_SPEECH, // 11
            COLUMN_ONLY_PERSONILIZED, // 12
            COLUMN_EVEN_ANSWERED, // 13
            COLUMN_NOT_REPLAY_EMERGENCY, // 14
            COLUMN_SILENT_KEYWORD, // 15
            COLUMN_VIBRATE_OFF_KEYWORD, // 16
            COLUMN_ANSWER_ONCE_IN_MIN, // 17
            COLUMN_SPEECH_RATE, // 18
            COLUMN_DUAL_SIM_MODE_ON, // 19
            COLUMN_REPLAY_FROM_NUMBER, // 20

    };

    // columns list for one column PROFILE_ID
    public static final String[] COLUMNS_PROFILE_ID = new String[]{

            COLUMN_PROFILE_ID,

    };

    // where id = ?
    public static final String WHERE_ID = COLUMN_ID + "=?";

    // where profile_id = ?
    public static final String WHERE_PROFILE_ID = COLUMN_PROFILE_ID + "=?";

    /**
     * Supplied by the owner and never opened or closed here; every instance method runs its SQL on
     * it.
     */
    private SQLiteDatabase _database;

    public SettingsTbl(SQLiteDatabase database) {

        _database = database;
    }

    /**
     * Keeps at most one row per profile by updating an existing row rather than inserting a second
     * one. If isExist() fails it logs the error and returns false, so save() then inserts a new
     * row.
     */
    public void save(int profileId, SettingsHandler.Data data) {
        if (Log.IS_LOG)
            Log.i(TAG, "save profile_id=" + profileId + " " + data.toString());
        if (isExist(profileId)) {
            edit(profileId, data);
        } else {
            add(profileId, data);
        }
    }

    /**
     * Queries only the profile_id column, because only a row's presence matters. Any exception is
     * logged and counted as "not found".
     */
    public boolean isExist(int profileId) {
        Cursor cursor = null;
        try {
            cursor = _database.query(TABLE_NAME, COLUMNS_PROFILE_ID, WHERE_PROFILE_ID,
                    new String[]{String.valueOf(profileId)}, null, null, null);
            // moveToFirst() is false on an empty result, so a missing profile falls through to the
            // false return.
            if (cursor != null && cursor.moveToFirst()) {
                if (Log.IS_LOG)
                    Log.i(TAG, "Exist settings for profile_id=" + profileId);
                return true;
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error isExist: " + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Log.IS_LOG)
            Log.i(TAG, "Not exist settings for profile_id=" + profileId);
        return false;
    }

    /**
     * Returns a Data object built from the first row whose profile_id matches, or null when no row
     * matches or the query throws. Callers must handle null. The id is a long here but an int in
     * the other methods; String.valueOf gives the same argument text for either type.
     */
    public SettingsHandler.Data getData(long profileId) {
        if (Log.IS_LOG)
            Log.i(TAG, "getData profile_id=" + profileId);
        Cursor cursor = null;
        try {

            cursor = _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_PROFILE_ID,
                    new String[]{String.valueOf(profileId)}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // The cursor is already on the first row and uses the COLUMNS_ALL order. The
                // finally block closes it after the constructor returns.
                return new SettingsHandler.Data(cursor);
            }
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Error isExist: " + e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Log.IS_LOG)
            Log.i(TAG, "Not found custom settings for profile_id=" + profileId);
        return null;
    }

    /**
     * Inserts a new row even if the profile already has one; save() is the path that avoids
     * duplicates. SQLiteDatabase.insert returns -1 on a constraint failure instead of throwing,
     * and other exceptions are only logged, so the caller gets no failure signal.
     */
    public void add(int profileId, SettingsHandler.Data data) {
        try {
            ContentValues values = new ContentValues();
            // profile_id is written only here, and in the default row; edit() leaves it unchanged
            // because it is the key of the update.
            values.put(COLUMN_PROFILE_ID, profileId);
            values.put(COLUMN_ONLY_ONCE_REPLAY, data.onlyOnce);
            values.put(COLUMN_CONTACTS_ONLY, data.onlyContacts);
            values.put(COLUMN_NON_CONTACTS_ONLY, data.onlyNonContacts);
            values.put(COLUMN_CALLS_ONLY, data.onlyCalls);
            values.put(COLUMN_SMS_ONLY, data.onlySms);
            values.put(COLUMN_SILENT, data.needSilent);
            values.put(COLUMN_VIBRATE_OFF, data.needVibrateOff);
            values.put(COLUMN_SHORTER_DAYS, data.shorterDigits);
            values.put(COLUMN_LONGER_DAYS, data.longerDigits);
            values.put(COLUMN_TEXT_TO_SPEECH, data.needTextToSpeech);
            values.put(COLUMN_ONLY_PERSONILIZED, data.onlyPersonilized);
            values.put(COLUMN_EVEN_ANSWERED, data.evenAnswered);
            values.put(COLUMN_NOT_REPLAY_EMERGENCY, data.notReplayEmergency);
            values.put(COLUMN_SILENT_KEYWORD, data.needSilentKeyword);
            values.put(COLUMN_VIBRATE_OFF_KEYWORD, data.needVibrateOffKeyword);
            values.put(COLUMN_ANSWER_ONCE_IN_MIN, data.onceInMin);
            values.put(COLUMN_SPEECH_RATE, data.speechRate);
            values.put(COLUMN_DUAL_SIM_MODE_ON, data.dualSimModeOn);
            values.put(COLUMN_REPLAY_FROM_NUMBER, data.replayFromNumber);

            // The returned row id comes from the autoincrement id column and is only logged.
            long id = _database.insert(TABLE_NAME, null, values);

            if (Log.IS_LOG)
                Log.i(TAG, "add new settins data for profile_id=" + profileId + " id=" + id);

        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Add New Settings exception : " + e.toString());
        }
    }

    /**
     * Writes every column except id and profile_id on all rows that match profileId. If no row
     * matches, nothing changes and rows is 0. Unlike add(), this method has no try/catch, so
     * exceptions from update() reach the caller, including save().
     */
    public void edit(int profileId, SettingsHandler.Data data) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ONLY_ONCE_REPLAY, data.onlyOnce);
        values.put(COLUMN_CONTACTS_ONLY, data.onlyContacts);
        values.put(COLUMN_NON_CONTACTS_ONLY, data.onlyNonContacts);
        values.put(COLUMN_CALLS_ONLY, data.onlyCalls);
        values.put(COLUMN_SMS_ONLY, data.onlySms);
        values.put(COLUMN_SILENT, data.needSilent);
        values.put(COLUMN_VIBRATE_OFF, data.needVibrateOff);
        values.put(COLUMN_SHORTER_DAYS, data.shorterDigits);
        values.put(COLUMN_LONGER_DAYS, data.longerDigits);
        values.put(COLUMN_TEXT_TO_SPEECH, data.needTextToSpeech);
        values.put(COLUMN_ONLY_PERSONILIZED, data.onlyPersonilized);
        values.put(COLUMN_EVEN_ANSWERED, data.evenAnswered);
        values.put(COLUMN_NOT_REPLAY_EMERGENCY, data.notReplayEmergency);
        values.put(COLUMN_SILENT_KEYWORD, data.needSilentKeyword);
        values.put(COLUMN_VIBRATE_OFF_KEYWORD, data.needVibrateOffKeyword);
        values.put(COLUMN_ANSWER_ONCE_IN_MIN, data.onceInMin);
        values.put(COLUMN_SPEECH_RATE, data.speechRate);
        values.put(COLUMN_DUAL_SIM_MODE_ON, data.dualSimModeOn);
        values.put(COLUMN_REPLAY_FROM_NUMBER, data.replayFromNumber);

        // The rows count shows how many rows matched; it is more than 1 only if duplicates were
        // inserted through add().
        int rows = _database.update(TABLE_NAME, values, WHERE_PROFILE_ID,
                new String[]{String.valueOf(profileId)});

        if (Log.IS_LOG)
            Log.i(TAG, "edit settings for profile_id=" + profileId + " rows=" + rows);
    }

    /**
     * Deletes by the row's own id column, not by profile_id. Errors are logged only.
     */
    public void delete(int id) {
        if (Log.IS_LOG)
            Log.i(TAG, "delete settings id=" + id);
        try {
            _database.delete(TABLE_NAME, WHERE_ID, new String[]{String.valueOf(id)});
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Delete settings exception : " + e.toString());
        }
    }

    /**
     * Deletes every row for the profile, duplicates included, so getData() on that profile then
     * returns null.
     */
    public void deleteByProfileId(int profileId) {
        if (Log.IS_LOG)
            Log.i(TAG, "delete settings by profileId=" + profileId);
        try {
            int rows = _database.delete(TABLE_NAME, WHERE_PROFILE_ID,
                    new String[]{String.valueOf(profileId)});
            if (Log.IS_LOG)
                Log.i(TAG, "deleteByProfileId rows=" + rows);
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Delete settings exception : " + e.toString());
        }
    }

    /**
     * Inserts a single seed row inside a transaction. If building the values or inserting throws,
     * setTransactionSuccessful() is skipped, and endTransaction() in finally rolls the insert
     * back.
     */
    public static void initDefault(Context context, SQLiteDatabase database) {
        try {
            database.beginTransaction();

            database.insert(TABLE_NAME, null, getDefaulContentValues(context));

            // Only reached when nothing above threw; without this call, endTransaction() would
            // discard the insert.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG)
                Log.e(TAG, "Init Default Statuses exception : " + e.toString(), e);
        } finally {
            // Runs on success and on failure alike, so the transaction opened by
            // beginTransaction() is always closed.
            database.endTransaction();
        }
    }

    /**
     * Copies the flags and day counts from the handler's old settings. The keyword flags, dual SIM
     * mode and replay-from number are not put, so SQLite stores NULL in those columns.
     */
    private static ContentValues getDefaulContentValues(Context context) {
        ContentValues values = new ContentValues();

        // Reads settings through the handler instance tied to the context.
        SettingsHandler.Data optionsData = SettingsHandler.getInstance(context).getSettingsDataOld();

        // The profile id is the fixed value -10 rather than one taken from optionsData.
        values.put(COLUMN_PROFILE_ID, -10);
        values.put(COLUMN_ONLY_ONCE_REPLAY, optionsData.onlyOnce);
        values.put(COLUMN_CONTACTS_ONLY, optionsData.onlyContacts);
        values.put(COLUMN_NON_CONTACTS_ONLY, optionsData.onlyNonContacts);
        values.put(COLUMN_CALLS_ONLY, optionsData.onlyCalls);
        values.put(COLUMN_SMS_ONLY, optionsData.onlySms);
        values.put(COLUMN_SILENT, optionsData.needSilent);
        values.put(COLUMN_VIBRATE_OFF, optionsData.needVibrateOff);
        values.put(COLUMN_SHORTER_DAYS, optionsData.shorterDigits);
        values.put(COLUMN_LONGER_DAYS, optionsData.longerDigits);
        values.put(COLUMN_TEXT_TO_SPEECH, optionsData.needTextToSpeech);
        values.put(COLUMN_ONLY_PERSONILIZED, optionsData.onlyPersonilized);
        values.put(COLUMN_EVEN_ANSWERED, optionsData.evenAnswered);
        values.put(COLUMN_NOT_REPLAY_EMERGENCY, optionsData.notReplayEmergency);
        // The interval and speech rate are fixed values (5 and 1.0) rather than copies from the
        // old settings.
        values.put(COLUMN_ANSWER_ONCE_IN_MIN, 5L);
        values.put(COLUMN_SPEECH_RATE, 1f);

        return values;
    }
}
