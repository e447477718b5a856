/*
 * Tests ways to earn keyword plans without buying: a promo code entered on the About screen and an
 * invitation sent from RewardsKeywords. Each test then reads KeywordSubscriptionsTbl, where the 2
 * keywords of the built-in plan are already counted, so totals are written as 2 plus the reward.
 * AppInvites.setSentInvitationIds sets the ids the invitation flow reports as sent. tearDown calls
 * TestSupport.reset.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.KeywordSubscriptionsTbl;
import com.zalneren.callsautoresponder.invite.AppInvites;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeywordRewardsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private KeywordSubscriptionsTbl owned() {
        return DbHandler.getInstance(context).getKeywordSubscriptionsTbl();
    }

    /** Opens the promo code dialog with 7 taps on the logo, enters the code and assigns it. */
    private static String enterPromoCode(About about, String code) {
        for (int i = 0; i < 7; i++) {
            about.findViewById(R.id.about_image).performClick();
        }
        // Idles so the promo code dialog is showing before it is taken as the latest dialog.
        ScreenDriver.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promo_code)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The text of the alert that reports how the code was handled.
        return ScreenDriver.message(ScreenDriver.dialog(about, "alertdialog"));
    }

    @Test
    public void promoCodeAddsItsPlanOnceAndAShortCodeIsRefused() {
        About about = Robolectric.buildActivity(About.class).setup().get();

        // The accepted code adds 10 keywords for 1 month and leaves an alert with id 70.
        assertEquals("Promo code accepted: you get 10 keywords for 1 month.", enterPromoCode(about, "XYZJABCP"));
        assertEquals(70, ScreenDriver.alertId(about));
        assertEquals(2 + 10, owned().getKeywordCount());

        // The same code a second time is refused as a duplicate; a 4-letter code and a code that
        // differs in one letter are refused with the insert error.
        assertEquals(about.getString(R.string.promocode_duplication_error), enterPromoCode(about, "XYZJABCP"));
        assertEquals(about.getString(R.string.promocode_insert_error), enterPromoCode(about, "XYZJ"));
        assertEquals(about.getString(R.string.promocode_insert_error), enterPromoCode(about, "XYZEABCP"));
        // After refusals the alert id is 71, and the total stays 12 because no refused code adds a
        // plan.
        assertEquals(71, ScreenDriver.alertId(about));
        assertEquals(2 + 10, owned().getKeywordCount());
    }

    @Test
    public void sentInvitationGivesTheSenderItsBonusPlan() {
        AppInvites.setSentInvitationIds(new String[]{"invitation-1"});
        RewardsKeywords rewards = Robolectric.buildActivity(RewardsKeywords.class).setup().get();
        rewards.findViewById(R.id.btn_invite).performClick();

        // The invite button starts a chooser for a result; nothing is granted until that result
        // comes back.
        Intent chooser = shadowOf(rewards).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertFalse(owned().isSubscriptionExist(3));
        // An OK result adds subscription 3, worth 50 keywords, and finishes the screen.
        shadowOf(rewards).receiveResult(chooser, Activity.RESULT_OK, new Intent());

        assertTrue(owned().isSubscriptionExist(3));
        assertEquals(2 + 50, owned().getKeywordCount());
        assertTrue(rewards.isFinishing());
    }
}
