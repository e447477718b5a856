/*
 * Runs each test on a freshly created and seeded database. The tests cover saving profiles and
 * their run state, the single default profile, queries for active and working profiles, when a
 * status counts as active, settings flags, status names and keywords, block list entries, keyword
 * subscription counts and refresh, and message rows. The helpers add, ids and purchase build the
 * rows and compare the results.
 */
package com.zalneren.callsautoresponder.db;

import android.content.Context;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The selection rules of the table classes, against the real seeded database. */
@RunWith(RobolectricTestRunner.class)
public class TblQueriesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void aSavedProfileReadsBackAndAnUpdateKeepsItsRunState() {
        ProfilersTbl profiles = DbHandler.getInstance(context).getProfilersTbl();
        // Passed with id -1 and found again through getAllProfiles, where it is the only profile.
        Profile p = new Profile(-1, 4, 2, "22:0", "6:30", "11:5:2025", "12:5:2025", true, true, true, false);
        p.setRepeatByDays(true, false, false, false, false, false, true);
        p.setRepeatMonthly(true);
        p.setSenderType(1);
        profiles.save(context, p);
        int id = profiles.getAllProfiles().get(0).getId();
        // Run state is set through the table, not through the Profile object.
        profiles.setWorking(id, true);
        profiles.incrementRunId(id);

        Profile read = profiles.getProfileById(id);
        assertEquals(4, read.getStatusId());
        assertEquals("6:30", read.getEndTimeStr());
        assertEquals("12:5:2025", read.getEndDate());
        assertEquals(1, read.getSenderType());
        // All four flags given as true come back true.
        assertTrue(read.isActive() && read.getHasAlarm() && read.getRepeateWeekly() && read.getRepeatMonthly());
        // Days 0 and 6 match the first and last arguments of setRepeatByDays, the only two set to
        // true.
        assertTrue(read.getRepeatByDay(0) && read.getRepeatByDay(6) && !read.getRepeatByDay(1));
        assertFalse(read.getRepeatYearly() || read.getIsDefault());
        assertTrue(read.isWorkingNow());
        // One incrementRunId from the starting value gives 1.
        assertEquals(1, read.getRunId());

        read.setIsActive(false);
        read.setEndTime("7:0");
        read.setWorkingNow(false);
        // Saving the edited object stores the new active flag and end time. Working state and run
        // id are not overwritten: working stays true although the object says false, and the run
        // id stays 1.
        profiles.save(context, read);
        Profile again = profiles.getProfileById(id);
        assertFalse(again.isActive());
        assertEquals("7:0", again.getEndTimeStr());
        assertTrue(again.isWorkingNow());
        assertEquals(1, again.getRunId());
        // hasWorkingNow filters by profile type; this profile was created with type 2, so type 1
        // reports false.
        assertTrue(profiles.hasWorkingNow(2));
        assertFalse(profiles.hasWorkingNow(1));

        // Only setWorking clears the working state.
        profiles.setWorking(id, false);
        assertFalse(profiles.hasWorkingNow(2));
    }

    @Test
    public void theDefaultProfileIsCreatedOnceThenMovedAndDeletedWithItsSettings() {
        DbHandler db = DbHandler.getInstance(context);
        ProfilersTbl profiles = db.getProfilersTbl();
        // Without a default profile, the id is -1.
        assertEquals(-1, profiles.getDefaultProfileId());

        // The first call creates the default profile. The second call reuses the same id with
        // status 3, so only one profile exists.
        profiles.setDefaultProfileStatus(2);
        int id = profiles.getDefaultProfileId();
        assertTrue(id > 0);
        assertEquals(2, profiles.getDefaultProfileStatusId());
        profiles.setDefaultProfileStatus(3);
        assertEquals(id, profiles.getDefaultProfileId());
        assertEquals(3, profiles.getDefaultProfileStatusId());
        assertEquals(1, profiles.getAllProfiles().size());

        db.getSettingsTbl().save(id, new SettingsHandler.Data());
        // Deleting the profile also removes its settings row, and the default id returns to -1.
        profiles.deleteProfile(context, id);
        assertNull(profiles.getProfileById(id));
        assertNull(db.getSettingsTbl().getData(id));
        assertEquals(-1, profiles.getDefaultProfileId());
    }

    @Test
    public void activeAndWorkingQueriesSelectByTypeKeywordAndSkipTemporaryOrExcluded() {
        DbHandler db = DbHandler.getInstance(context);
        ProfilersTbl profiles = db.getProfilersTbl();
        StatusesTbl statuses = db.getStatusesTbl();
        int keyword = (int) statuses.createNewStatus("Pizza", 3);
        // Keywords are given as a comma-separated list, here "Pizza" and "Promo".
        statuses.updateStatus(keyword, "Pizza", 0, "Pizza,Promo", 0, false, false, false, false, false);
        int closed = (int) statuses.createNewStatus("Closed", 3);
        statuses.updateStatus(closed, "Closed", 0, "burger", 0, false, false, false, false, false);
        int plain = (int) statuses.createNewStatus("Plain", 1);

        // The five profiles are, in order: plain active working, plain active idle, plain
        // temporary, keyword type 3 active working, and the burger status inactive.
        long working = add(profiles, plain, 1, true, true, false);
        long other = add(profiles, plain, 1, true, false, false);
        add(profiles, plain, 1, true, true, true);
        long kw = add(profiles, keyword, 3, true, true, false);
        add(profiles, closed, 3, false, false, false);

        // With -1 only the keyword profile comes back. Passing the working plain profile's id
        // gives the idle plain profile instead. The temporary and inactive profiles appear in
        // neither result.
        assertEquals(Arrays.asList(kw), ids(profiles.getActiveResponderProfilers(-1)));
        assertEquals(Arrays.asList(other), ids(profiles.getActiveResponderProfilers((int) working)));
        // Surrounding spaces and case are ignored, so " PIZZA " matches the keyword "Pizza".
        assertEquals(Arrays.asList(kw), ids(profiles.getWorkingProfilersByKeyword(" PIZZA ")));
        // The only profile on the burger status is inactive, so nothing is found.
        assertTrue(profiles.getWorkingProfilersByKeyword("burger").isEmpty());
        // With the keywords Pizza, Promo and burger stored, the count comes out as 2.
        assertEquals(2, db.getUsedKeywordsCount());
    }

    @Test
    public void aStatusIsActiveOnlyWhileAnActiveProfileUsesIt() {
        DbHandler db = DbHandler.getInstance(context);
        StatusesTbl statuses = db.getStatusesTbl();
        int driving = (int) statuses.createNewStatus("Driving", 1);
        add(db.getProfilersTbl(), driving, 1, true, false, false);
        // Status 1 has only an inactive profile, so it is not active, while Driving has an active
        // one.
        add(db.getProfilersTbl(), 1, 1, false, false, false);

        assertTrue(statuses.isStatusActive(driving));
        assertFalse(statuses.isStatusActive(1));
    }

    @Test
    public void theVibrateOffByKeywordChoiceIsStoredWhenAddedAndWhenEdited() {
        SettingsTbl settings = DbHandler.getInstance(context).getSettingsTbl();
        SettingsHandler.Data data = new SettingsHandler.Data();
        data.needVibrateOffKeyword = true;
        // Two saves under id 7: the flag read back follows the latest save in both directions.
        settings.save(7, data);
        assertTrue(settings.getData(7).needVibrateOffKeyword);

        data.needVibrateOffKeyword = false;
        settings.save(7, data);
        assertFalse(settings.getData(7).needVibrateOffKeyword);
    }

    @Test
    public void namesAndKeywordsMatchIgnoringCaseUntilTheStatusIsDeleted() {
        StatusesTbl statuses = DbHandler.getInstance(context).getStatusesTbl();
        int id = (int) statuses.createNewStatus("Pizza Night", 3);
        int other = (int) statuses.createNewStatus("Burgers", 3);
        statuses.updateStatus(id, "Pizza Night", 0, "Pizza,Promo", 0, true, false, false, false, true);
        statuses.updateStatus(other, "Burgers", 0, "burger", 0, false, false, false, false, false);

        // Names match the whole name, ignoring case, so "pizza night" is found and "Pizza" is not.
        assertTrue(statuses.existStatusName("pizza night"));
        assertFalse(statuses.existStatusName("Pizza"));
        // Gives Pizza Night, created before Burgers; after the delete below it gives Burgers.
        assertEquals(id, statuses.getFirstStatusId(3));

        Status found = statuses.getStatusWithKeyword(id, "PROMO");
        assertEquals(id, found.getId());
        // Keywords are stored in lower case, and "PROMO" still matches.
        assertEquals("pizza,promo", found.getKeyWords());
        // Only the Pizza Night update passes true flags, and the status it returns reports send
        // opt-in.
        assertTrue(found.isSendOptIn());
        // A keyword lookup only looks at the given status id: "burger" belongs to Burgers, and
        // "promo" belongs to Pizza Night.
        assertNull(statuses.getStatusWithKeyword(id, "burger"));
        assertNull(statuses.getStatusWithKeyword(other, "promo"));

        assertTrue(statuses.deleteStatus(id));
        assertFalse(statuses.existStatusName("Pizza Night"));
        assertNull(statuses.getStatus(id));
        assertEquals(other, statuses.getFirstStatusId(3));
    }

    @Test
    public void numbersAndCompleteRangesAreKeptPerStatusUntilDeleted() {
        BlockListTbl block = DbHandler.getInstance(context).getBlockListTbl();
        // An empty phone number or an empty range end returns -1, so status 1 ends with only the
        // two valid rows.
        assertEquals(-1, block.insertDataToBlockList(1, ""));
        assertEquals(-1, block.insertDataToBlockList(1, "200", ""));
        long phone = block.insertDataToBlockList(1, "+15550003");
        long range = block.insertDataToBlockList(1, "200", "299");
        block.insertDataToBlockList(2, "+15550004");

        assertEquals(2, block.getCount(1));
        ArrayList<BlockData> list = block.getBlockList(1);
        // The order of the list is not relied on; each row is picked by its id.
        BlockData single = list.get(0).getId() == phone ? list.get(0) : list.get(1);
        BlockData between = list.get(0).getId() == range ? list.get(0) : list.get(1);
        assertEquals(BlockData.BLOCK_TYPE_SINGLE, single.getBlockType());
        assertEquals("+15550003", single.getPhone());
        assertEquals(BlockData.BLOCK_TYPE_RANGE, between.getBlockType());
        assertEquals("200 - 299", between.getStartRange() + " - " + between.getEndRange());

        // Only status 1's ids are deleted, so status 2 keeps its one row.
        block.deleteDataFromBlockList(block.getBlockListIds(1));
        assertTrue(block.getBlockList(1).isEmpty());
        assertEquals(0, block.getCount(1));
        assertEquals(1, block.getCount(2));
    }

    @Test
    public void theKeywordCountSumsOwnedPlansAndCapsAtUnlimited() {
        KeywordSubscriptionsTbl owned = DbHandler.getInstance(context).getKeywordSubscriptionsTbl();
        // Before anything is bought, the seeded count is 2.
        assertEquals(2, owned.getKeywordCount());
        owned.addSubscriptionIfNotExist(KeywordIaBillingTbl.BUID_IN_KEYWORDS_ID);
        owned.addSubscriptionIfNotExist(KeywordIaBillingTbl.INVITE_SEND_BONUS_BILLING_ID);
        owned.addSubscriptionIfNotExist(KeywordIaBillingTbl.INVITE_SEND_BONUS_BILLING_ID);
        owned.addKeywordSubscription(999);
        // The owned and added ids together give 52.
        assertEquals(52, owned.getKeywordCount());

        owned.addSubscriptionIfNotExist(KeywordIaBillingTbl.TRIAL_BILLING_ID);
        // Owning the trial raises the count to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, owned.getKeywordCount());
    }

    @Test
    public void refreshKeepsPurchasedPlansOnceAndDropsTheRest() {
        KeywordSubscriptionsTbl owned = DbHandler.getInstance(context).getKeywordSubscriptionsTbl();
        owned.addSubscriptionIfNotExist(5);
        owned.addSubscriptionIfNotExist(6);
        ArrayList<KeywordBillingData> purchases = new ArrayList<>();
        purchases.add(purchase(5, true));
        purchases.add(purchase(6, false));
        purchases.add(purchase(7, true));
        owned.refreshExisting(purchases);
        // Refreshing twice with the same purchases gives the same result: plan 6, not purchased,
        // is dropped, and three entries remain.
        owned.refreshExisting(purchases);

        assertFalse(owned.isSubscriptionExist(6));
        ArrayList<KeywordBillingData> current = owned.getCurrentSubscriptions();
        assertEquals(3, current.size());
        // Plan 7 comes first with count 3, and plan 5 follows with period 1.
        assertEquals(7, current.get(0).getBillingId());
        assertEquals(3, current.get(0).getCount());
        assertEquals(5, current.get(1).getBillingId());
        assertEquals(1, current.get(1).getPeriod());

        // Deletes every subscription except the listed ids, so 5 goes and 7 stays.
        owned.deleteKeywordSubscriptionsExclude(new int[]{7});
        assertFalse(owned.isSubscriptionExist(5));
        assertTrue(owned.isSubscriptionExist(7));
    }

    @Test
    public void aMessageWithoutTextIsStoredEmptyThenUpdatedAndDeleted() {
        MessagesTbl messages = DbHandler.getInstance(context).getMessagesTbl();
        int id = (int) messages.insertMessage(Message.TYPE_SMS, null, 7);
        // A null text is stored as an empty string.
        assertEquals("", messages.getMessageById(id).getMessageText());

        messages.updateMessage(id, Message.TYPE_MMS, "Back soon");
        Message updated = messages.getMessageById(id);
        assertEquals(Message.TYPE_MMS, updated.getType());
        assertEquals("Back soon", updated.getMessageText());
        // The update changes type and text but keeps status id 7.
        assertEquals(7, updated.getStatusId());

        messages.deleteMessage(id);
        assertNull(messages.getMessageById(id));
    }

    /**
     * Builds a profile with fixed times "9:0" to "17:0" and empty dates, sets the working and
     * temporary flags before insertion, and returns the new row id.
     */
    private long add(ProfilersTbl profiles, int statusId, int type, boolean active, boolean working, boolean temporary) {
        Profile p = new Profile(-1, statusId, type, "9:0", "17:0", "", "", active, false, false, false);
        p.setWorkingNow(working);
        p.setIsTemporary(temporary);
        return profiles.createNewProfile(context, p);
    }

    /**
     * Widened to long so the result compares with the ids that add returns.
     */
    private static List<Long> ids(ArrayList<Profile> list) {
        List<Long> ids = new ArrayList<>();
        for (Profile p : list) {
            ids.add((long) p.getId());
        }
        return ids;
    }

    /**
     * A purchase entry with only billing id and purchased flag set, as refreshExisting reads them.
     */
    private static KeywordBillingData purchase(int billingId, boolean purchased) {
        KeywordBillingData data = new KeywordBillingData();
        data.setBillingId(billingId);
        data.setPurshesed(purchased);
        return data;
    }
}
