/*
 * Tests the responder-status editor and its ad variant. Dates and times are picked through the
 * real picker dialogs, save is pressed, and the stored profile is read back. onlyProfile returns
 * the single non-default profile, so each test can check what its save created;
 * SetSenderStatusTest reuses it.
 */
package com.zalneren.callsautoresponder.screen;

import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.zalneren.callsautoresponder.Responders.db;
import static com.zalneren.callsautoresponder.screen.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetResponderStatusTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void datesAreSavedAndAnEndBeforeTheStartIsRefused() throws Exception {
        SetResponderStatus screen = start(SetResponderStatus.class);
        // Month index 0 with day 7 is stored as the date string 7:0:2030 below, that is day, month
        // index, year.
        pickDate(screen, R.id.start_date, 2030, 0, 7);
        pickDate(screen, R.id.end_date, 2030, 0, 7);
        pickTime(screen, R.id.from_time, 10, 0);
        // Start and end fall on the same day with the end at 9:30, before the 10:00 start, so the
        // save is refused with alert 51 and the screen stays open.
        pickTime(screen, R.id.to_time, 9, 30);
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(51, ScreenDriver.alertId(screen));

        // Moving the end to 11:30 lets the same save go through and finish the screen.
        pickTime(screen, R.id.to_time, 11, 30);
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());
        Profile saved = onlyProfile();
        // Minutes are written without zero padding, so 10:00 reads 10:0.
        assertEquals("10:0 7:0:2030 11:30 7:0:2030", saved.getStartTimeStr() + " " + saved.getStartDate() + " "
                + saved.getEndTimeStr() + " " + saved.getEndDate());
        assertTrue(saved.isActive());

        // The new status then appears as the only row of the profiles list, under its stored
        // status name.
        ListView list = profiles(start(SetProfile.class), 1);
        TextView name = ScreenDriver.row(list, 0).findViewById(R.id.status_name);
        assertEquals(db().getStatusesTbl().getStatus(saved.getStatusId()).getName(), name.getText().toString());
    }

    @Test
    public void weekdaysAreSavedByTheAdScreen() {
        RunStatusWithAdsActivity screen = start(RunStatusWithAdsActivity.class);
        pickTime(screen, R.id.from_time, 22, 0);
        // The 6:00 end is before the 22:00 start, yet this save succeeds; no dates are picked on
        // this screen.
        pickTime(screen, R.id.to_time, 6, 0);
        screen.findViewById(R.id.w1_monday).performClick();
        screen.findViewById(R.id.w5_friday).performClick();
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());
        Profile saved = onlyProfile();
        assertEquals(2, saved.getSenderType());
        // The clicked ids name Monday as 1 and Friday as 5; index 0 is checked to stay off.
        assertTrue(saved.getRepeatByDay(1) && saved.getRepeatByDay(5) && !saved.getRepeatByDay(0));
        assertEquals("22:0 6:0", saved.getStartTimeStr() + " " + saved.getEndTimeStr());
    }

    static Profile onlyProfile() {
        ArrayList<Profile> all = new ArrayList<>();
        for (Profile profile : db().getProfilersTbl().getAllProfiles()) {
            // Default profiles are skipped, so the expected count of 1 ignores any default profile
            // that exists.
            if (!profile.getIsDefault()) {
                all.add(profile);
            }
        }
        assertEquals(1, all.size());
        return all.get(0);
    }
}
