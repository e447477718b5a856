/*
 * Tests the sender-status editor. Clicking a weekday and then the monthly option shows the weekday
 * does not change the repeat choice, which monthly does. Saving with no contacts raises an alert
 * whose OK opens the contact list editor for the status. Once one contact is inserted, the same
 * save stores a monthly sender profile.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.widget.RadioGroup;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zalneren.callsautoresponder.Responders.db;
import static com.zalneren.callsautoresponder.screen.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetSenderStatusTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void emptySendingListIsRefusedThenAMonthlySendIsSaved() {
        // The edit intent below must carry this status id.
        int statusId = (int) db().getStatusesTbl().createNewStatus("Newsletter", 2);
        SetSenderStatus screen = start(SetSenderStatus.class);
        pickDate(screen, R.id.sender_date, 2030, 2, 15);
        pickTime(screen, R.id.sender_time, 9, 0);
        RadioGroup repeat = screen.findViewById(R.id.repeat_group);
        // A weekday click leaves the repeat group on repeat_none; only the monthly button changes
        // it.
        screen.findViewById(R.id.w3_wednesday).performClick();
        assertEquals(R.id.repeat_none, repeat.getCheckedRadioButtonId());
        screen.findViewById(R.id.repeat_monthly).performClick();
        assertEquals(R.id.repeat_monthly, repeat.getCheckedRadioButtonId());

        screen.findViewById(R.id.btn_save).performClick();
        // No contacts are on the status's list yet, so save is refused with alert 65.
        assertEquals(65, ScreenDriver.alertId(screen));
        positive(ScreenDriver.dialog(screen, "alertdialog"));
        // The screen's queue holds the screen started by the alert's OK button.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.zalneren.callsautoresponder.screen.EditContactList", edit.getComponent().getClassName());
        assertEquals(statusId, edit.getIntExtra("status_id", -1));
        // The list type passed is 3, and the contact inserted below uses the same type, so the
        // next save finds it.
        assertEquals(3, edit.getIntExtra("list_type", -1));

        db().getContactListsTbl().insertContactToList(statusId, 3, "lookup1", "Ann");
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());
        Profile saved = SetResponderStatusTest.onlyProfile();
        // The date 2030, 2, 15 is stored as 15:2:2030, keeping the month index as passed.
        assertEquals("9:0 15:2:2030", saved.getStartTimeStr() + " " + saved.getStartDate());
        assertTrue(saved.getRepeatMonthly());
        // The Wednesday clicked earlier is not stored once monthly is chosen.
        assertFalse(saved.getRepeatByDay(3));
        assertEquals(1, saved.getSenderType());
    }
}
