/*
 * Saves per-profile settings through the settings screen, then reopens it to check they were kept.
 * It then runs the profile and checks that replies obey them. With only_sms checked a call gets no
 * reply. With shorter_digits at 6, a text from a five-digit number gets none, while one from a
 * seven-digit number is answered.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zalneren.callsautoresponder.Responders.*;
import static com.zalneren.callsautoresponder.screen.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void settingsStayAndTheResponderFollowsThem() {
        int profileId = newProfile(1, "Driving now", "");
        // The same intent, with profile_id as an int extra, is reused to reopen the screen.
        Intent intent = new Intent(context(), Settings.class).putExtra("profile_id", profileId);
        Settings screen = start(Settings.class, intent);
        ((CheckBox) screen.findViewById(R.id.only_sms)).setChecked(true);
        ((EditText) screen.findViewById(R.id.shorter_digits)).setText("6");
        // Save stores the values and finishes; the second start reads them back.
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());

        screen = start(Settings.class, intent);
        assertTrue(((CheckBox) screen.findViewById(R.id.only_sms)).isChecked());
        assertEquals("6", ((EditText) screen.findViewById(R.id.shorter_digits)).getText().toString());

        StatusHandler.turnProfileOn(context(), profileId);
        call("5551234", false);
        assertNull(takeSent());
        sms("12345", "Hi");
        assertNull(takeSent());
        sms("5551234", "Hi");
        assertEquals("5551234: Driving now", takeSent());
    }
}
