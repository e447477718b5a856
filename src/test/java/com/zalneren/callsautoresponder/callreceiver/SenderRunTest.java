/*
 * Drives a sender profile from start to finish in Robolectric. runSender creates a profile whose
 * status has a list of two contacts, turns the profile on, and fires its start alarm when the
 * start lies in the future. It then runs the started services, reads every queued row and reports
 * each one sent. The two tests check the stored profile after the run: a one-off sender ends
 * neither working nor active, and a monthly sender stays active with an alarm one calendar month
 * after its start. The database and the shadows are shared, so tearDown calls TestSupport.reset
 * after every test.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.zalneren.callsautoresponder.FakeContactsProvider;
import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.ProfilersTbl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SenderRunTest {

    /**
     * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000; the L suffix makes the product a long.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * context() comes from the static import of Responders, as do db(), newProfile, statusOf and
     * reportSent.
     */
    private final Context context = context();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * A sender for two contacts: returns its id after it started (at once, or at its start alarm
     * when it starts later) and its messages went out and were reported sent.
     */
    private int runSender(boolean monthly, long start) {
        FakeContactsProvider.install();
        int profileId = newProfile(2, "Meeting at 5", "", start);
        ContentValues repeat = new ContentValues();
        // The monthly flag is written straight into the profiles table, so it is in place before
        // turnProfileOn reads the profile.
        repeat.put(ProfilersTbl.COLUMN_REPEAT_MONTHLY, monthly);
        db().getProfilersTbl().updateProfile(profileId, repeat);
        // Contacts hang off the profile's status, not off the profile id, so the list rows below
        // use statusId.
        int statusId = statusOf(profileId);
        for (String phone : new String[] {"5557001", "5557002"}) {
            long contact = FakeContactsProvider.addContact("C", phone, phone, null, null);
            // Each contact goes into a list named "L" plus its provider id, for example "L1" and
            // "L2".
            db().getContactListsTbl().insertContactToList(statusId, 3, "L" + contact, phone);
        }
        // turnProfileOn must succeed before any alarm is looked at; otherwise nextAlarm below has
        // nothing to find.
        assertTrue(StatusHandler.turnProfileOn(context, profileId));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.nextAlarm(context);
        // Only a start still in the future is fired by hand. monthlySenderIsRearmed passes
        // System.currentTimeMillis() as start, and by this line the clock has moved on, so that
        // run skips the firing.
        if (start > System.currentTimeMillis()) {
            // Both values are divided by 60000 and compared as whole minutes, so a trigger a few
            // milliseconds off the requested start still matches. For example, 3,600,000 + 12,345
            // and 3,600,000 + 59,999 both give 60.
            assertEquals(start / 60000, alarm.getTriggerAtMs() / 60000);
            alarms.fireAlarm(alarm);
            // Idling the main looper lets the work queued by the fired alarm run before the
            // services are started.
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestSupport.runStartedServices();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the messages are going out, the first notification reads "Sending: Status 2".
        assertEquals("Sending: Status 2", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));

        List<String> phones = new ArrayList<>();
        Cursor c = db().getDb().rawQuery("select _id, phone_number, status from sending_mms_v2", null);
        while (c.moveToNext()) {
            phones.add(c.getString(1) + ":" + c.getInt(2));
            // Each row is reported with Activity.RESULT_OK under its _id. Its phone and status are
            // read from the cursor before the report for that row.
            reportSent(c.getLong(0), Activity.RESULT_OK);
        }
        c.close();
        // Both numbers are queued in insertion order, and each row's status column reads 5.
        assertEquals("[5557001:5, 5557002:5]", phones.toString());
        // After every row has been reported sent, the sending notification is gone.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        return profileId;
    }

    @Test
    public void oneOffSenderSendsAtItsTimeAndTurnsOff() {
        // A start one hour ahead takes the alarm path in runSender.
        Profile profile = db().getProfilersTbl().getProfileById(runSender(false, System.currentTimeMillis() + HOUR));
        assertFalse(profile.isWorkingNow());
        assertFalse(profile.isActive());
    }

    @Test
    public void monthlySenderIsRearmed() {
        int profileId = runSender(true, System.currentTimeMillis());
        Profile profile = db().getProfilersTbl().getProfileById(profileId);
        assertFalse(profile.isWorkingNow());
        assertTrue(profile.isActive());
        ShadowAlarmManager.ScheduledAlarm next = TestSupport.nextAlarm(context);
        // The expected trigger is the stored start plus one calendar month. Calendar.add keeps the
        // time of day and clamps the day to the new month's length, so a start on 31 January
        // expects the last day of February.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(profile.getStartTimeMillis());
        expected.add(Calendar.MONTH, 1);
        assertEquals(expected.getTimeInMillis(), next.getTriggerAtMs());
    }
}
