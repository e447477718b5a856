/*
 * Checks how the rating screen reacts to the chosen star count. With no star picked, the visit
 * button shows a dialog fragment tagged "alertdialog". With two stars, it starts SendBadRaiting.
 * In a fresh screen, tapping five stars on its own opens the app's store listing, records
 * done_share_us in settings and finishes the activity.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportUsTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void fiveStarsOpenTheStoreTwoOpenTheBadRatingReportNoneWarns() {
        Application app = RuntimeEnvironment.getApplication();
        SupportUs screen = Robolectric.buildActivity(SupportUs.class).setup().get();
        screen.findViewById(R.id.btn_visit_web).performClick();
        // Idling commits the fragment transaction, so the tag lookup can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("alertdialog"));

        screen.findViewById(R.id.img_2).performClick();
        screen.findViewById(R.id.btn_visit_web).performClick();
        assertEquals(SendBadRaiting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A new screen is used so the earlier two-star choice does not apply. Here the five-star
        // tap alone starts the store intent, with no press of the visit button.
        SupportUs again = Robolectric.buildActivity(SupportUs.class).setup().get();
        again.findViewById(R.id.img_5).performClick();
        Intent market = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(SettingsHandler.getInstance(app).getBooleanFromSettings("done_share_us", false));
        assertTrue(again.isFinishing());
    }
}
