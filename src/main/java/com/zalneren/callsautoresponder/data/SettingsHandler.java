/*
 * Wraps one SharedPreferences file as a process-wide singleton. The typed getters read it
 * directly, while the four saveInSettings overloads put values into one shared Editor and write it
 * only when commitNow is true. Because the getters read the stored preferences, a value staged
 * with commitNow false stays invisible to them until a later committing save. getSettingsDataOld
 * builds a Data from keys named after SettingsTbl columns, and Data(Cursor) builds the same type
 * from a settings-table row.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zalneren.callsautoresponder.db.SettingsTbl;

/**
 * The app's key/value settings, kept in SharedPreferences. Values saved with commitNow false are
 * staged and written by the next save with commitNow true. The getters never log: every Log call
 * reads the settings.
 */
public class SettingsHandler {

    private static final String PREFS_NAME = "settings";

    /**
     * Created on the first getInstance call and kept for the process, so every caller shares the
     * same preferences and the same pending Editor.
     */
    private static SettingsHandler _instance;

    private SharedPreferences _prefs;
    /**
     * Pending edits shared by every save; null when nothing is staged, and recreated by getEditor
     * after each commit.
     */
    private SharedPreferences.Editor _editor;

    private SettingsHandler(Context context) {
        // Only the preferences object is kept, fetched through the application context, so the
        // Context passed in is not retained.
        _prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two instances with
     * separate pending editors.
     */
    public static synchronized SettingsHandler getInstance(Context context) {
        if (_instance == null) {
            _instance = new SettingsHandler(context);
        }
        return _instance;
    }

    /**
     * Returns defValue when the key is absent, like the other getters; a key stored under another
     * type makes SharedPreferences throw ClassCastException.
     */
    public boolean getBooleanFromSettings(String key, boolean defValue) {
        return _prefs.getBoolean(key, defValue);
    }

    public int getIntFromSettings(String key, int defValue) {
        return _prefs.getInt(key, defValue);
    }

    public long getLongFromSettings(String key, long defValue) {
        return _prefs.getLong(key, defValue);
    }

    public String getStringFromSettings(String key, String defValue) {
        return _prefs.getString(key, defValue);
    }

    /**
     * Synchronized with the other saves because they all share one Editor; for example, a save of
     * "a" with commitNow false followed by a save of "b" with commitNow true writes both keys in
     * one commit.
     */
    public synchronized void saveInSettings(String key, boolean value, boolean commitNow) {
        getEditor().putBoolean(key, value);
        commit(commitNow);
    }

    public synchronized void saveInSettings(String key, int value, boolean commitNow) {
        getEditor().putInt(key, value);
        commit(commitNow);
    }

    public synchronized void saveInSettings(String key, long value, boolean commitNow) {
        getEditor().putLong(key, value);
        commit(commitNow);
    }

    public synchronized void saveInSettings(String key, String value, boolean commitNow) {
        getEditor().putString(key, value);
        commit(commitNow);
    }

    /**
     * Opens the shared Editor lazily, so staged puts pile up across calls until commit clears it.
     */
    private SharedPreferences.Editor getEditor() {
        if (_editor == null) {
            _editor = _prefs.edit();
        }
        return _editor;
    }

    /**
     * commit() writes to disk before it returns, so a committing save blocks its thread; clearing
     * _editor afterwards makes the next save start a fresh Editor. With commitNow false nothing is
     * written and the edit stays pending.
     */
    private void commit(boolean commitNow) {
        if (commitNow) {
            _editor.commit();
            _editor = null;
        }
    }

    /**
     * The reply options as the app kept them before they moved into the settings table, keyed by
     * the table's column names; they seed the default row (profile -10).
     */
    public Data getSettingsDataOld() {
        // Fields with no key here (needSilentKeyword, needVibrateOffKeyword, onceInMin,
        // dualSimModeOn, replayFromNumber) keep the Data defaults: false, 0 or null, and
        // speechRate keeps 1.
        Data data = new Data();
        data.onlyOnce = getBooleanFromSettings(SettingsTbl.COLUMN_ONLY_ONCE_REPLAY, false);
        data.onlyContacts = getBooleanFromSettings(SettingsTbl.COLUMN_CONTACTS_ONLY, false);
        data.onlyNonContacts = getBooleanFromSettings(SettingsTbl.COLUMN_NON_CONTACTS_ONLY, false);
        data.onlyCalls = getBooleanFromSettings(SettingsTbl.COLUMN_CALLS_ONLY, false);
        data.onlySms = getBooleanFromSettings(SettingsTbl.COLUMN_SMS_ONLY, false);
        data.needSilent = getBooleanFromSettings(SettingsTbl.COLUMN_SILENT, false);
        data.needVibrateOff = getBooleanFromSettings(SettingsTbl.COLUMN_VIBRATE_OFF, false);
        data.shorterDigits = getIntFromSettings(SettingsTbl.COLUMN_SHORTER_DAYS, 0);
        data.longerDigits = getIntFromSettings(SettingsTbl.COLUMN_LONGER_DAYS, 0);
        data.needTextToSpeech = getBooleanFromSettings(SettingsTbl.COLUMN_TEXT_TO_SPEECH, false);
        data.onlyPersonilized = getBooleanFromSettings(SettingsTbl.COLUMN_ONLY_PERSONILIZED, false);
        data.evenAnswered = getBooleanFromSettings(SettingsTbl.COLUMN_EVEN_ANSWERED, false);
        data.notReplayEmergency = getBooleanFromSettings(SettingsTbl.COLUMN_NOT_REPLAY_EMERGENCY, false);
        return data;
    }

    /**
     * One profile's reply settings, a row of the settings table.
     */
    public static class Data {
        public boolean onlyOnce;
        public boolean onlyContacts;
        public boolean onlyNonContacts;
        public boolean onlyCalls;
        public boolean onlySms;
        public boolean needSilent;
        public boolean needVibrateOff;
        public int shorterDigits;
        public int longerDigits;
        public boolean needTextToSpeech;
        public boolean onlyPersonilized;
        public boolean evenAnswered;
        public boolean notReplayEmergency;
        public boolean needSilentKeyword;
        public boolean needVibrateOffKeyword;
        public int onceInMin;
        /**
         * 1 is kept only by a Data built without a cursor; Data(Cursor) overwrites it with the
         * stored value.
         */
        public float speechRate = 1f;
        public boolean dualSimModeOn;
        public String replayFromNumber;

        public Data() {
        }

        /**
         * Reads a cursor queried with SettingsTbl.COLUMNS_ALL.
         */
        public Data(Cursor cursor) {
            // The cursor must already sit on a row. Flags are stored as integers and only exactly
            // 1 reads as true, so 2 or -1 would read as false.
            onlyOnce = cursor.getInt(SettingsTbl.INDEX_ALL_ONLY_ONCE_REPLAY) == 1;
            onlyContacts = cursor.getInt(SettingsTbl.INDEX_ALL_CONTACTS_ONLY) == 1;
            onlyNonContacts = cursor.getInt(SettingsTbl.INDEX_ALL_NON_CONTACTS_ONLY) == 1;
            onlyCalls = cursor.getInt(SettingsTbl.INDEX_ALL_CALLS_ONLY) == 1;
            onlySms = cursor.getInt(SettingsTbl.INDEX_ALL_SMS_ONLY) == 1;
            needSilent = cursor.getInt(SettingsTbl.INDEX_ALL_SILENT) == 1;
            needVibrateOff = cursor.getInt(SettingsTbl.INDEX_ALL_VIBRATE_OFF) == 1;
            shorterDigits = cursor.getInt(SettingsTbl.INDEX_ALL_SHORTER_DAYS);
            longerDigits = cursor.getInt(SettingsTbl.INDEX_ALL_LONGER_DAYS);
            needTextToSpeech = cursor.getInt(SettingsTbl.INDEX_ALL_TEXT_TO_SPEECH) == 1;
            onlyPersonilized = cursor.getInt(SettingsTbl.INDEX_ALL_ONLY_PERSONILIZED) == 1;
            evenAnswered = cursor.getInt(SettingsTbl.INDEX_ALL_EVEN_ANSWERED) == 1;
            notReplayEmergency = cursor.getInt(SettingsTbl.INDEX_ALL_NOT_REPLAY_EMERGENCY) == 1;
            needSilentKeyword = cursor.getInt(SettingsTbl.INDEX_ALL_SILENT_KEYWORD) == 1;
            needVibrateOffKeyword = cursor.getInt(SettingsTbl.INDEX_ALL_VIBRATE_OFF_KEYWORD) == 1;
            onceInMin = cursor.getInt(SettingsTbl.INDEX_ALL_ANSWER_ONCE_IN_MIN);
            speechRate = cursor.getFloat(SettingsTbl.INDEX_ALL_SPEECH_RATE);
            dualSimModeOn = cursor.getInt(SettingsTbl.INDEX_ALL_DUAL_SIM_MODE_ON) == 1;
            replayFromNumber = cursor.getString(SettingsTbl.INDEX_ALL_REPLAY_FROM_NUMBER);
        }

        /**
         * Lists every field, including those getSettingsDataOld leaves at their defaults, as
         * name=value pairs separated by spaces.
         */
        @Override
        public String toString() {
            return "onlyOnce=" + onlyOnce + " onlyContacts=" + onlyContacts
                    + " onlyNonContacts=" + onlyNonContacts + " onlyCalls=" + onlyCalls
                    + " onlySms=" + onlySms + " needSilent=" + needSilent
                    + " needVibrateOff=" + needVibrateOff + " shorterDigits=" + shorterDigits
                    + " longerDigits=" + longerDigits + " needTextToSpeech=" + needTextToSpeech
                    + " onlyPersonilized=" + onlyPersonilized + " evenAnswered=" + evenAnswered
                    + " notReplayEmergency=" + notReplayEmergency
                    + " needSilentKeyword=" + needSilentKeyword
                    + " needVibrateOffKeyword=" + needVibrateOffKeyword + " onceInMin=" + onceInMin
                    + " speechRate=" + speechRate + " dualSimModeOn=" + dualSimModeOn
                    + " replayFromNumber=" + replayFromNumber;
        }
    }
}
