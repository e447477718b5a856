/*
 * Tests two ways settings are stored. saveInSettings with commit false only stages a value, and a
 * later call with commit true writes it to the "settings" SharedPreferences file together with its
 * own value. SettingsTbl stores a Data object per profile id: a second save under the same id
 * changes the row that getData returns, and deleteByProfileId makes getData return null.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.SharedPreferences;


import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SettingsTbl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void stagedValuesAreWrittenByTheNextCommit() {
        SettingsHandler settings = SettingsHandler.getInstance(context);
        // Reads the same preference file directly, to see what has actually been written rather
        // than what the handler holds.
        SharedPreferences stored = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        settings.saveInSettings("debug_user_name", "Ann", false);
        settings.saveInSettings("debug_mode_start_time", 42L, false);
        // Right after the two staged saves, the preference file does not contain the key.
        assertFalse(stored.contains("debug_user_name"));

        // This commit writes "send_server_log" and also the two values staged above.
        settings.saveInSettings("send_server_log", true, true);
        assertEquals("Ann", stored.getString("debug_user_name", null));
        assertEquals(42L, stored.getLong("debug_mode_start_time", 0));
        assertTrue(settings.getBooleanFromSettings("send_server_log", false));
        // A key that was never saved gives back the default passed in, here 7.
        assertEquals(7, settings.getIntFromSettings("missing", 7));
    }

    @Test
    public void dataRowsRoundTripThroughTheSettingsTable() {
        SettingsTbl table = DbHandler.getInstance(context).getSettingsTbl();
        SettingsHandler.Data data = new SettingsHandler.Data();
        data.onlyOnce = true;
        data.onlySms = true;
        data.shorterDigits = 5;
        data.onceInMin = 30;
        data.speechRate = 1.5f;
        data.replayFromNumber = "+15550002";

        table.save(3, data);
        // The same Data object is changed and saved again under id 3; the read below shows the
        // second save's onlySms.
        data.onlySms = false;
        table.save(3, data);

        SettingsHandler.Data read = table.getData(3);
        assertTrue(read.onlyOnce);
        assertFalse(read.onlySms);
        // onlyCalls was never set and reads back false.
        assertFalse(read.onlyCalls);
        assertEquals(5, read.shorterDigits);
        assertEquals(30, read.onceInMin);
        // A delta of 0f demands an exact float match for 1.5f.
        assertEquals(1.5f, read.speechRate, 0f);
        assertEquals("+15550002", read.replayFromNumber);

        table.deleteByProfileId(3);
        assertNull(table.getData(3));
    }
}
