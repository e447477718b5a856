/*
 * Robolectric tests of the rules that decide when an automatic SMS reply may go out. They cover
 * how the native and custom usage monitors derive a wait from recently sent rows, and how a reply
 * over the limit is held at status 1 behind a resend alarm, then set to status 4 once older than
 * the maximum wait. They also check that a batch keeps going after such a row, that the SIM is
 * chosen by number, and how a multipart reply settles. Rows are seeded in sending_mms_v2 through
 * addForSending plus direct SQL, and tearDown calls TestSupport.reset so settings and rows do not
 * carry into the next test.
 */
package com.zalneren.callsautoresponder.response;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.AlarmReceiver;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.List;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendingRulesTest {

    /**
     * Milliseconds in a minute; every period, wait and alarm time below is written as a multiple
     * of it.
     */
    private static final long MINUTE = 60 * 1000L;

    private final Context context = context();

    @After
    public void tearDown() {
        // Settings, database rows and alarms are shared across tests in this process, so they are
        // cleared after each one.
        TestSupport.reset();
    }

    /** A row of the sending table sent (status 2) the given time ago. */
    private void sentAgo(long ago) {
        // The row is inserted through the table, and the update then forces status 2 and moves
        // due_time back by ago, so monitors counting sends inside a period see it as sent at now
        // minus ago.
        long id = db().getSendingMessagesTbl().addForSending(1, 0, 1, "S", null, 1, "5550001", 1);
        db().getDb().execSQL("update sending_mms_v2 set status=2, due_time=? where _id=?",
                new Object[] {System.currentTimeMillis() - ago, id});
    }

    @Test
    public void monitorsWaitUntilTheOldestSendLeavesThePeriod() {
        // Caps the native monitor at 2 sends per check period, so one seeded send is under the cap
        // and two reach it.
        Settings.Global.putInt(context.getContentResolver(), "sms_outgoing_check_max_count", 2);
        sentAgo(10 * MINUTE);
        assertEquals(0, NativeSmsMonitor.getInstance().getAllowWaitTime(context));
        sentAgo(5 * MINUTE);
        // Two sends, at 10 and 5 minutes ago, fill the cap, so the wait runs until the older one
        // leaves the period; the expected 20 minutes implies a 30-minute period (30 − 10 = 20).
        long wait = NativeSmsMonitor.getInstance().getAllowWaitTime(context);
        // The 5-second tolerance absorbs the time spent between seeding the rows and asking.
        assertTrue("" + wait, Math.abs(wait - 20 * MINUTE) < 5000);

        SettingsHandler settings = SettingsHandler.getInstance(context);
        // Custom limit: 1 send per 6 minutes. Only the send from 5 minutes ago is still inside
        // that period, so the expected wait is 6 − 5 = 1 minute.
        settings.saveInSettings("sms_limit_count", 1, true);
        settings.saveInSettings("sms_limit_period", 6 * MINUTE, true);
        settings.saveInSettings("sms_min_interval", 2000L, true);
        CustomSmsUsageMonitor custom = CustomSmsUsageMonitor.getInstance(context);
        wait = custom.getAllowWaitTime(context);
        assertTrue("" + wait, Math.abs(wait - MINUTE) < 5000);
        assertEquals(2000L, custom.getMinSmsSentInterval());
        // No maximum wait has been enabled in this test, and the monitor reports it as 0.
        assertEquals(0, custom.getSmsResponderMaxWaitTime());
    }

    @Test
    public void answerOverTheLimitWaitsForAnAlarmOrIsCancelledWhenTooOld() {
        SettingsHandler settings = SettingsHandler.getInstance(context);
        settings.saveInSettings("has_sms_limit", true, true);
        settings.saveInSettings("sms_limit_count", 1, true);
        settings.saveInSettings("sms_limit_period", 10 * MINUTE, true);
        // With a limit of 1 per 10 minutes, this send from a minute ago already uses the whole
        // allowance before the call arrives.
        sentAgo(MINUTE);
        StatusHandler.turnProfileOn(context, newProfile(1, "Driving now", ""));

        sms("5552000", "Hi");
        // The reply is held instead of sent: nothing reaches the SMS manager and the new row stays
        // at status 1.
        assertNull(takeSent());
        long id = lastSendingId();
        assertEquals(1, db().getSendingMessagesTbl().getSendingMmsMessageById(id).getStatus());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm resend = TestSupport.nextAlarm(context);
        // The resend alarm is set for when the blocking send leaves the period: 10 minutes minus
        // the 1 minute already passed gives now plus 9 minutes.
        assertTrue(Math.abs(resend.getTriggerAtMs() - (System.currentTimeMillis() + 9 * MINUTE)) < 5000);

        settings.saveInSettings("has_sms_responder_max_wait_time", true, true);
        settings.saveInSettings("sms_responder_max_wait_time", (int) MINUTE, true);
        // Zeroing due_time and sending_time makes the waiting row look far older than the
        // one-minute maximum wait saved just above.
        db().getDb().execSQL("update sending_mms_v2 set due_time=0, sending_time=0 where _id=" + id);
        // The alarm's broadcast only runs once the main looper idles, and the service it starts
        // only runs through runStartedServices, so these three steps must stay in this order.
        alarms.fireAlarm(resend);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.runStartedServices();
        assertEquals(4, db().getSendingMessagesTbl().getSendingMmsMessageById(id).getStatus());
    }

    @Test
    public void batchGoesOnAfterAnAnswerCancelledAsTooOld() {
        SettingsHandler settings = SettingsHandler.getInstance(context);
        settings.saveInSettings("has_sms_responder_max_wait_time", true, true);
        settings.saveInSettings("sms_responder_max_wait_time", (int) MINUTE, true);
        settings.saveInSettings("sms_timeout_end", System.currentTimeMillis() + MINUTE / 2, true);
        int profileId = newProfile(1, "Driving now", "");
        StatusHandler.turnProfileOn(context, profileId);
        // The message row is tied to the profile's status so that both sending rows below can
        // point to a real message id.
        int msgId = (int) db().getMessagesTbl().insertMessage(1, "Driving now", statusOf(profileId));
        SendingMessagesTbl table = db().getSendingMessagesTbl();
        long old = table.addForSending(profileId, 0, 1, "S", null, 1, "5552000", msgId);
        long fresh = table.addForSending(profileId, 0, 1, "S", null, 1, "5552001", msgId);
        // Only the first row is aged past the one-minute maximum wait; the second keeps its fresh
        // times.
        db().getDb().execSQL("update sending_mms_v2 set due_time=0, sending_time=0 where _id=" + old);

        SendSmsService.sendSmsArr(context);
        TestSupport.runStartedServices();
        // The aged row ends at status 4 while the fresh one still waits at status 1, and the next
        // alarm is a resend, so the batch is not dropped after the first row.
        assertEquals(4, table.getSendingMmsMessageById(old).getStatus());
        assertEquals(1, table.getSendingMmsMessageById(fresh).getStatus());
        ShadowAlarmManager.ScheduledAlarm resend = TestSupport.nextAlarm(context);
        assertEquals(AlarmReceiver.ACTION_START_RESEND_SMS, shadowOf(resend.operation).getSavedIntent().getAction());
    }

    @Test
    public void answerGoesFromTheChosenSimWhenAnotherHasNoNumber() {
        // Subscription 1 has no phone number and subscription 2 has 5550100, so the reply can only
        // be matched to subscription 2 by number.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setNumber("5550100").buildSubscriptionInfo());
        SettingsHandler.Data data = new SettingsHandler.Data();
        data.replayFromNumber = "5550100";
        int profileId = newProfile(1, "Driving now", "");
        saveSettings(profileId, data);
        StatusHandler.turnProfileOn(context, profileId);

        sms("5552000", "Hi");
        // The reply text must show up on the SmsManager bound to subscription 2, not on the
        // default one.
        assertEquals("Driving now", shadowOf(SmsManager.getSmsManagerForSubscriptionId(2))
                .getLastSentTextMessageParams().getText());
    }

    @Test
    public void multipartAnswerSettlesWhenAllPartsReported() throws Exception {
        StringBuilder text = new StringBuilder();
        // 40 repeats of a 10-character chunk give 400 characters, which the test expects to go out
        // in 3 parts.
        for (int i = 0; i < 40; i++) {
            text.append("long text ");
        }
        StatusHandler.turnProfileOn(context, newProfile(1, text.toString(), ""));
        SendingMessagesTbl table = db().getSendingMessagesTbl();
        // The loop runs twice: once with every part succeeding and once with the middle part
        // reporting no service.
        for (int result : new int[] {Activity.RESULT_OK, SmsManager.RESULT_ERROR_NO_SERVICE}) {
            sms("5552000", "Hi");
            int id = (int) lastSendingId();
            List<PendingIntent> parts = smsManager().getLastSentMultipartTextMessageParams().getSentIntents();
            assertEquals(3, parts.size());
            parts.get(0).send(context, Activity.RESULT_OK, null);
            parts.get(1).send(context, result, null);
            TestSupport.runStartedServices();
            // With only two of the three parts reported, the row sits at status 5 whatever the
            // second result was.
            assertEquals(5, table.getSendingMmsMessageById(id).getStatus());
            parts.get(2).send(context, Activity.RESULT_OK, null);
            TestSupport.runStartedServices();
            // After the last part, the row becomes 2 if every part succeeded and 3 if any part
            // failed.
            assertEquals(result == Activity.RESULT_OK ? 2 : 3, table.getSendingMmsMessageById(id).getStatus());
        }
        // Two replies went to 5552000 across the loop, yet the respond counter is expected to end
        // at 1.
        assertEquals(1, StatusHandler.getRespondCounter(context));
    }
}
