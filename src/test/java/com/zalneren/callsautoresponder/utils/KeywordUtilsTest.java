/*
 * Tests how promo codes and invite bonuses add keyword plans. Each case calls KeywordUtils, then
 * reads the effect back from the database tables and settings: the plan stored, the subscription
 * owned, the total keyword count and whether the code is remembered. The install starts with 2
 * keywords, the baseline in every count.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.database.DatabaseUtils;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.KeywordIaBillingTbl;
import com.zalneren.callsautoresponder.db.KeywordSubscriptionsTbl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeywordUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void aValidCodeAddsThePlanItsLettersGiveAndIsThenUsed() {
        DbHandler db = DbHandler.getInstance(context);
        KeywordSubscriptionsTbl owned = db.getKeywordSubscriptionsTbl();
        // Number of plans offered for sale, compared at the end to show that a promo plan is not
        // added to that list.
        int forSale = db.getKeywordIaBillingTbl().getKeywordSKUBillingDataList().size();
        assertFalse(KeywordUtils.promocodeExist(context, "XYZCABCW"));

        // Each valid code returns its plan's keyword count and period, here 3 and 12, then 10 and
        // 1.
        assertArrayEquals(new Integer[]{3, 12}, KeywordUtils.insertPromoCode(context, "XYZCABCW"));
        assertArrayEquals(new Integer[]{10, 1}, KeywordUtils.insertPromoCode(context, "qrsjtuvp"));

        // The setting holds the plan id of the last code inserted, so it points at the 10-keyword
        // plan.
        int id = SettingsHandler.getInstance(context).getIntFromSettings("promo_code_keywords_billing_id", -1);
        KeywordBillingData plan = db.getKeywordIaBillingTbl().getKeywordBillingDataById(id);
        assertEquals(10, plan.getCount());
        assertEquals(1, plan.getPeriod());
        assertTrue(owned.isSubscriptionExist(id));
        // The 2 baseline keywords plus 3 and 10 from the two codes.
        assertEquals(2 + 13, owned.getKeywordCount());
        assertEquals(forSale, db.getKeywordIaBillingTbl().getKeywordSKUBillingDataList().size());

        assertTrue(KeywordUtils.promocodeExist(context, "XYZCABCW"));
        assertTrue(KeywordUtils.promocodeExist(context, "qrsjtuvp"));
        // Only a whole stored code matches; a prefix of one does not.
        assertFalse(KeywordUtils.promocodeExist(context, "XYZCABC"));
    }

    @Test
    public void aCodeWithAnUnknownCountOrPeriodLetterAddsNothing() {
        DbHandler db = DbHandler.getInstance(context);
        long plans = DatabaseUtils.queryNumEntries(db.getDb(), KeywordIaBillingTbl.TABLE_NAME);

        // Each code differs from the valid XYZCABCW in one letter, and insertPromoCode returns
        // null for both.
        assertNull(KeywordUtils.insertPromoCode(context, "XYZEABCW"));
        assertNull(KeywordUtils.insertPromoCode(context, "XYZCABCA"));

        // Neither rejected code leaves a plan, a subscription or a stored code behind.
        assertEquals(plans, DatabaseUtils.queryNumEntries(db.getDb(), KeywordIaBillingTbl.TABLE_NAME));
        assertEquals(2, db.getKeywordSubscriptionsTbl().getKeywordCount());
        assertFalse(KeywordUtils.promocodeExist(context, "XYZEABCW"));
        assertFalse(KeywordUtils.promocodeExist(context, "XYZCABCA"));
    }

    @Test
    public void inviteBonusesAddTheirPlansOnce() {
        KeywordUtils.insertSentInviteBonusKeywords(context);
        // The repeated sent-invite call must not add its plan a second time.
        KeywordUtils.insertSentInviteBonusKeywords(context);
        KeywordUtils.insertReceiveInviteBonusKeywords(context);

        KeywordSubscriptionsTbl owned = DbHandler.getInstance(context).getKeywordSubscriptionsTbl();
        assertTrue(owned.isSubscriptionExist(KeywordIaBillingTbl.INVITE_SEND_BONUS_BILLING_ID));
        assertTrue(owned.isSubscriptionExist(KeywordIaBillingTbl.INVITE_RECEIVE_BONUS_BILLING_ID));
        // Baseline 2 plus 60 for the two bonus plans together, so the repeated call added nothing.
        assertEquals(2 + 60, owned.getKeywordCount());
        SettingsHandler settings = SettingsHandler.getInstance(context);
        // Each bonus also records its start time in the settings.
        assertTrue(settings.getLongFromSettings("invite_send_bonus_keywords_start_time", 0) > 0);
        assertTrue(settings.getLongFromSettings("invite_receive_bonus_keywords_start_time", 0) > 0);
    }
}
