/*
 * Tests the short status screen and the end-of-status alarm, using a profile switched on with an
 * end two hours ahead. One test sends a reply and reports it delivered. It then checks the
 * screen's name, count and duration lines, and presses off, which stops the responder and
 * deactivates the profile. The other fires the alarm set for the end time, checks the responder is
 * off, and opens and closes the screen it starts.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.text.format.Time;
import android.widget.TextView;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.zalneren.callsautoresponder.Responders.*;
import static com.zalneren.callsautoresponder.screen.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortStatusTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** A responder on from now for two hours, with an alarm at its end. */
    private static Profile runningProfile() {
        int id = newProfile(1, "Driving now", "");
        Profile profile = db().getProfilersTbl().getProfileById(id);
        // Time.set takes epoch milliseconds; 2 * 60 * 60 * 1000 = 7,200,000 ms puts the end two
        // hours after now, and the L keeps the product a long.
        Time end = new Time();
        end.set(System.currentTimeMillis() + 2 * 60 * 60 * 1000L);
        profile.setEndTimeAndDate(end);
        // The alarm flag is saved with the end time; the second test looks for an alarm scheduled
        // at exactly that end time.
        profile.setHasAlarm(true);
        db().getProfilersTbl().save(context(), profile);
        assertTrue(StatusHandler.turnProfileOn(context(), id));
        // Read back after turning on, so the returned copy holds whatever turnProfileOn stored.
        return db().getProfilersTbl().getProfileById(id);
    }

    @Test
    public void shortStatusShowsTheRunningStatusAndTurnsItOff() {
        Profile profile = runningProfile();
        call("5551234", false);
        // The reply is taken and then reported as RESULT_OK, which makes the count line read 1.
        takeSent();
        reportSent(lastSendingId(), Activity.RESULT_OK);

        ShortStatus screen = start(ShortStatus.class);
        // The name line shows "Status: Status 1" rather than the reply text.
        assertEquals("Status: Status 1", text(screen, R.id.status_name));
        assertEquals("Replies sent: 1", text(screen, R.id.messages_count));
        assertFalse(text(screen, R.id.time_duration).isEmpty());

        screen.findViewById(R.id.btn_off).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(context()));
        assertFalse(db().getProfilersTbl().getProfileById(profile.getId()).isActive());
    }

    @Test
    public void alarmDialogShowsAtTheEndAndCloses() throws Exception {
        Profile profile = runningProfile();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only the alarm whose trigger time equals the profile's end time is fired; send()
            // runs its PendingIntent as the alarm service would.
            if (alarm.getTriggerAtMs() == profile.getEndTimeMillis()) {
                alarm.operation.send();
            }
        }
        // Idling lets the work started by the pending intent run before the checks.
        ScreenDriver.idle();
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(context()));

        // next builds the screen the app asked to start when the alarm fired.
        Activity dialog = next();
        assertFalse(text(dialog, R.id.alarm_time).isEmpty());
        dialog.findViewById(R.id.btn_close).performClick();
        assertTrue(dialog.isFinishing());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
