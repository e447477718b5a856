/*
 * Checks the sent-messages screen against two replies to incoming texts, one reported delivered
 * and one reported failed. The summary list shows one row carrying a sent count and an error count
 * of 1 each. Resending the failed message delivers it. The detail list, opened with profile and
 * run extras, shows both messages, and deleting the failed one removes its table row. showList
 * starts the screen and polls until its list has rows.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SentListTest {

    private final Context context = context();

    @After
    public void tearDown() {
        // JUnit runs this after every test in the class, including failing ones.
        TestSupport.reset();
    }

    @Test
    public void failedSendIsReportedResentAndDeleted() throws Exception {
        int profileId = newProfile(1, "Driving now", "");
        StatusHandler.turnProfileOn(context, profileId);
        sms("5551111", "Hi");
        // lastSendingId is read right after each sms, so each id belongs to the reply to that
        // number.
        long sent = lastSendingId();
        sms("5552222", "Hi");
        long failed = lastSendingId();
        // Drains the replies sent so far, so the takeSent after the resend sees the resent reply.
        takeSent();
        reportSent(sent, Activity.RESULT_OK);
        reportSent(failed, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        SendingMessagesTbl table = db().getSendingMessagesTbl();
        // The failing result code leaves status 3 on that row, and the summary below counts it as
        // an error.
        assertEquals(3, table.getSendingMmsMessageById(failed).getStatus());

        // Without extras the list holds a single row for the profile, carrying both the sent count
        // and the error count.
        ListView list = showList(new Intent(context, SentList.class)).findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.sent_count)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.error_count)).getText().toString());

        // Resending starts a service; runStartedServices runs it so the reply is actually sent
        // before takeSent.
        StatusHandler.resendOneErrorMessage(context, (int) failed, profileId);
        TestSupport.runStartedServices();
        assertEquals("5552222: Driving now", takeSent());

        SentList details = showList(new Intent(context, SentList.class)
                .putExtra("profile_id", (long) profileId).putExtra("run_id", 0));
        assertEquals(2, ((ListView) details.findViewById(R.id.list)).getAdapter().getCount());
        // deleteList is filled directly rather than through row checkboxes; processDelete then
        // removes the listed id from the table.
        details.deleteList.add(failed);
        details.processDelete();
        assertNull(table.getSendingMmsMessageById(failed));
    }

    /**
     * Starts the screen and waits for its list query, which runs on a worker thread.
     */
    private SentList showList(Intent intent) throws InterruptedException {
        SentList activity = Robolectric.buildActivity(SentList.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Stops at the first non-empty adapter, or after 100 rounds of 20 ms (about 2 seconds); it
        // does not fail itself, so an empty list is left for the caller's assertions.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
