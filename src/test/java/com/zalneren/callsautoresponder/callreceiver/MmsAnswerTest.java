/*
 * Checks one MMS path end to end: a status whose message is an MMS, a missed call that it answers,
 * and a queued MMS row that only the MMS batch sends. It starts a local server and sets a SIM
 * country and operator property. It then asserts that no SMS went out, checks the APN settings the
 * app stored, and checks what the sent-list and sending-MMS content providers report. tearDown
 * resets the static state after each test.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.db.SendingMmsContentProvider;
import com.zalneren.callsautoresponder.db.SentListContentProvider;
import com.zalneren.callsautoresponder.response.SendSmsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MmsAnswerTest {

    /**
     * Taken at construction, so each test gets its own Robolectric application.
     */
    private final Context context = context();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void mmsAnswerGoesToTheMmsTransportWithTheSimsApnAndShowsAsSent() throws Exception {
        TestSupport.startServer(context);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // The SIM country and operator set here are the SIM whose APN the test checks; the apn_
        // settings asserted after the call must come out as shown.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "310260");
        int profileId = newProfile(1, "unused", "");
        // The "$$" text becomes the status's MMS message, and the profile's SMS text goes unused.
        int msgId = mmsMessage(statusOf(profileId), "$$Driving, back soon");
        assertTrue(StatusHandler.turnProfileOn(context, profileId));

        call("5551234", false);
        // The answer goes out as MMS, so the SMS manager records nothing, and the reply is read
        // from the queue table instead.
        assertNull(takeSent());
        SendingMessagesTbl table = db().getSendingMessagesTbl();
        long answer = lastSendingId();
        // The answer row ends at status 2, the value the queued row below reaches only after the
        // MMS batch runs.
        assertEquals(2, table.getSendingMmsMessageById(answer).getStatus());
        assertEquals(1, StatusHandler.getRespondCounter(context));
        SettingsHandler settings = SettingsHandler.getInstance(context);
        assertEquals("http://mms.b.example/mms", settings.getStringFromSettings("apn_mmsc", ""));
        assertEquals("10.0.0.2", settings.getStringFromSettings("apn_mmsproxy", ""));
        assertEquals("8080", settings.getStringFromSettings("apn_mmsport", ""));

        // A queued MMS row is left alone by an SMS batch and taken by the MMS one.
        long queued = table.addForSending(profileId, 0, 1, "Status 1", "", 2, "5550000", msgId);
        // An SMS batch must skip the MMS row: nothing is sent and the row stays at 1.
        SendSmsService.sendSmsArr(context);
        TestSupport.runStartedServices();
        assertNull(takeSent());
        assertEquals(1, table.getSendingMmsMessageById(queued).getStatus());
        // The MMS batch is started directly, and idling the main looper lets its posted work
        // finish before the providers are read.
        ResponseHadler.sendResponseArr(context, 2);
        shadowOf(Looper.getMainLooper()).idle();

        ContentResolver resolver = context.getContentResolver();
        Cursor general = resolver.query(SentListContentProvider.CONTENT_URI, null, null, null, null);
        assertTrue(general.moveToFirst());
        // The count of 2 covers the call's answer and the queued row, both sent by now.
        assertEquals(2, new SentData(general).getSentCountInt());
        Cursor details = resolver.query(SentListContentProvider.CONTENT_DETAILS_URI, null, null,
                new String[] {String.valueOf(profileId), "0"}, null);
        assertTrue(details.moveToFirst());
        // The sent text is the MMS text without the leading "$$".
        assertEquals("Driving, back soon", db().getSentData(details, true).getSentText());

        assertEquals("vnd.android.cursor.dir/com.zalneren.uinbox", resolver.getType(SendingMmsContentProvider.CONTENT_URI));
        // Appending a row id to the base URI reads that single queued row through the provider.
        Cursor row = resolver.query(Uri.withAppendedPath(SendingMmsContentProvider.CONTENT_URI, String.valueOf(queued)),
                new String[] {"status"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(2, row.getInt(0));
    }
}
