package com.zalneren.callsautoresponder.screen;

import android.widget.EditText;
import android.widget.Spinner;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zalneren.callsautoresponder.Responders.db;
import static com.zalneren.callsautoresponder.screen.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EditStatusTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void statusIsCreatedRefusedAndDeleted() {
        EditStatus screen = start(EditStatus.class);
        enterName(screen, R.id.add_status, "");
        assertEquals(19, ScreenDriver.alertId(screen));
        enterName(screen, R.id.add_status, "Driving");
        assertEquals(20, ScreenDriver.alertId(screen));

        enterName(screen, R.id.add_status, "Gym");
        Spinner statuses = screen.findViewById(R.id.statuses);
        assertEquals("Gym", statuses.getSelectedItem().toString());
        ((EditText) screen.findViewById(R.id.status_message)).setText("At the gym");
        screen.findViewById(R.id.btn_save).performClick();
        Status gym = (Status) statuses.getSelectedItem();
        int msgId = db().getStatusesTbl().getStatus(gym.getId()).getMsgId();
        assertEquals("At the gym", db().getMessagesTbl().getMessageById(msgId).getMessageText());

        screen.findViewById(R.id.delete_status).performClick();
        positive(latest());
        assertFalse(db().getStatusesTbl().existStatusName("Gym"));
        assertFalse("Gym".equals(statuses.getSelectedItem().toString()));
    }
}
