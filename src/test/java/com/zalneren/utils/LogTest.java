/*
 * Tests the app's Log wrapper. After TestSupport.drainWorkers, every logged line is found in the
 * logs table, and the message does not appear in the platform log when run here. It also checks
 * that a null context makes the application's getters return null and leaves logging usable.
 */
package com.zalneren.utils;

import android.content.Context;
import android.database.Cursor;


import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.LogsTbl;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void everyLineLandsInTheLogsTableAndIsPrintedOnlyInDebug() {
        ShadowLog.clear();
        Log.i("LogLines", "first line");
        Log.e("LogLines", "second line", new IllegalStateException("boom"));
        TestSupport.drainWorkers();

        // Rows whose text contains the tag, in insertion order; each stored line ends with the
        // tag, a space and the message.
        Cursor cursor = DbHandler.getInstance(context).getDb().query(LogsTbl.TABLE_NAME, LogsTbl.COLUMNS_ALL,
                LogsTbl.COLUMN_LOGS + " like ?", new String[]{"%LogLines%"}, null, null, "rowid");
        try {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertTrue(cursor.getString(1).endsWith("LogLines first line"));
        } finally {
            cursor.close();
        }
        // ShadowLog captures platform log output, so the message must not appear among its items.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains("first line"));
        }
    }

    @Test
    public void classLoadWithoutContextKeepsDefaults() {
        assertNull(CallsAutoresponderApplication.getAppPackageName(null));
        assertNull(CallsAutoresponderApplication.getVersion(null));
        assertNull(CallsAutoresponderApplication.getSettingsHandler(null));
        Log.init(null);
        // The call after init(null) must complete without an exception.
        Log.i("LogTest", "after init with null");
    }
}
