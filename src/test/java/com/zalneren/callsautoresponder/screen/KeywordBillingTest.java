/*
 * Robolectric tests for keyword plans: KeywordDashboard lists the plans stored in
 * KeywordSubscriptionsTbl, BuyKeywords shows plans in tabs by period and buys them through
 * IabHelper, and IaBillingService.checkIaBilling matches the table with the store SKUs owned.
 * Expected dashboard rows are built by plan() from the same UiUtils strings the screen shows, so
 * they follow the app's own wording. IabHelper.setPurchaseSucceeds and setOwnedSkus decide each
 * billing outcome. setUp runs AsyncTasks at once, and one test swaps in a queue to hold them.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.KeywordSubscriptionsTbl;
import com.zalneren.callsautoresponder.service.IaBillingService;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeywordBillingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Background work runs on the calling thread; results still post to the main looper, which
        // idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private KeywordSubscriptionsTbl owned() {
        // Read from the DbHandler singleton on each call, so every check sees the table's current
        // content.
        return DbHandler.getInstance(context).getKeywordSubscriptionsTbl();
    }

    /** The dashboard's plan rows below the header, each as "count | period". */
    private static List<String> rows(KeywordDashboard dashboard) {
        // Idles first so loaded plans are in the table before it is read.
        ScreenDriver.idle();
        TableLayout table = dashboard.findViewById(R.id.subscriptions_table);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header row; the first two cells of each row are the count and
        // the period.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " | " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    private String plan(int count, int months) {
        // For example plan(2, 1) is the row a fresh dashboard shows: 2 keywords for 1 month.
        return UiUtils.getKeywordsCountString(context, count) + " | " + UiUtils.getMonthesPeriodString(context, months);
    }

    /** The 1-month tab's list once its loader has delivered the plans. */
    private static ListView monthTab(BuyKeywords buy) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about two seconds, because the plans arrive through a loader;
        // the sleep gives work off the main looper real time to finish.
        for (int i = 0; i < 100; i++) {
            ScreenDriver.idle();
            for (Fragment f : buy.getSupportFragmentManager().getFragments()) {
                // Only the period-1 fragment counts, and only once its list has rows.
                if (f instanceof KeywordListFragment && ((KeywordListFragment) f).getPeriod() == 1 && f.getView() != null
                        && ((ListView) f.getView()).getCount() > 0) {
                    return (ListView) f.getView();
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no plans loaded");
    }

    @Test
    public void turningThePhoneWhileTheDashboardLoadsLeavesNoWaitDialogBehind() {
        List<Runnable> waiting = new ArrayList<>();
        // Dashboard tasks are queued so the load is still pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<KeywordDashboard> dashboard = Robolectric.buildActivity(KeywordDashboard.class).setup();
        ScreenDriver.idle();
        // Recreation stands for turning the phone while the wait dialog may be showing.
        dashboard.recreate();
        // A while loop also runs tasks that earlier tasks queue.
        while (!waiting.isEmpty()) {
            waiting.remove(0).run();
        }
        assertEquals(Arrays.asList(plan(2, 1)), rows(dashboard.get()));
        // The new activity shows the loaded plan and has no "progressdialog" fragment left.
        assertNull(dashboard.get().getSupportFragmentManager().findFragmentByTag("progressdialog"));
    }

    @Test
    public void buyingFailsUnpaidAndWhenPaidAddsThePlanToTheDashboard() throws Exception {
        ActivityController<KeywordDashboard> dashboard = Robolectric.buildActivity(KeywordDashboard.class).setup();
        // Before any purchase only the 2-keyword month is listed.
        assertEquals(Arrays.asList(plan(2, 1)), rows(dashboard.get()));
        dashboard.get().findViewById(R.id.btn_buy_additional_keywords).performClick();
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        // Paused and stopped as a screen is when the buy screen covers it.
        dashboard.pause().stop();

        // turned, as a phone is: the pager then shows restored tabs
        BuyKeywords buy = Robolectric.buildActivity(BuyKeywords.class, intent).setup().recreate().get();
        // The restored pager still has its three tabs.
        assertEquals(3, ((TabLayout) buy.findViewById(R.id.tab_layout)).getTabCount());
        ListView plans = monthTab(buy);
        // row 0 is the trial month; row 1 the first store plan, 1 keyword
        RadioButton oneKeyword = ScreenDriver.row(plans, 1).findViewById(R.id.billing_radio);
        oneKeyword.performClick();
        // Choosing row 1 leaves row 0 unchecked: one plan is chosen at a time.
        assertFalse(((RadioButton) ScreenDriver.row(plans, 0).findViewById(R.id.billing_radio)).isChecked());

        buy.findViewById(R.id.buy_btn).performClick();
        // Purchases fail unless setPurchaseSucceeds(true) is called, so the alert has id 33 and
        // the error text, and the table still holds one plan.
        assertEquals(33, ScreenDriver.alertId(buy));
        assertEquals(buy.getString(R.string.billing_finished_error), ScreenDriver.message(ScreenDriver.dialog(buy, "alertdialog")));
        assertEquals(1, owned().getCurrentSubscriptions().size());

        IabHelper.setPurchaseSucceeds(true);
        buy.findViewById(R.id.buy_btn).performClick();
        assertEquals(buy.getString(R.string.billing_finished_ok), ScreenDriver.message(ScreenDriver.dialog(buy, "alertdialog")));
        buy.finish();

        // Bringing the dashboard back reloads its rows, and the new 1-keyword plan is listed above
        // the 2-keyword one.
        dashboard.restart().resume();
        assertEquals(Arrays.asList(plan(1, 1), plan(2, 1)), rows(dashboard.get()));
    }

    @Test
    public void specialOfferBuysTheTrialMonth() {
        IabHelper.setPurchaseSucceeds(true);
        // SHOW_SPECIAL_DIALOG makes the screen show the special offer dialog when it opens.
        BuyKeywords buy = Robolectric.buildActivity(BuyKeywords.class,
                new Intent(context, BuyKeywords.class).putExtra(BuyKeywords.SHOW_SPECIAL_DIALOG, true)).setup().get();
        ScreenDriver.dialog(buy, "special_offer_dialog").findViewById(R.id.btn_buy_special_offer).performClick();
        assertEquals(buy.getString(R.string.billing_finished_ok), ScreenDriver.message(ScreenDriver.dialog(buy, "alertdialog")));
        // The purchase stores subscription 2 in the table.
        assertTrue(owned().isSubscriptionExist(2));

        // the trial month is bought: no offer any more
        buy = Robolectric.buildActivity(BuyKeywords.class,
                new Intent(context, BuyKeywords.class).putExtra(BuyKeywords.SHOW_SPECIAL_DIALOG, true)).setup().get();
        ScreenDriver.idle();
        // With subscription 2 owned, the same extra no longer brings up the offer dialog.
        assertNull(buy.getSupportFragmentManager().findFragmentByTag("special_offer_dialog"));
    }

    @Test
    public void dashboardListsOwnedPlansOnceFromTheBuiltInPlan() {
        KeywordDashboard first = Robolectric.buildActivity(KeywordDashboard.class).setup().get();
        assertEquals(Arrays.asList(plan(2, 1)), rows(first));
        // With a plan listed, the empty-list view is hidden while the offer layout is still shown.
        assertEquals(View.GONE, first.findViewById(R.id.empty_list).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.familiar_subscription_layout).getVisibility());

        // Subscription 3 is stored directly and appears as the 50-keyword month at the top of a
        // newly opened dashboard.
        owned().addSubscriptionIfNotExist(3);
        KeywordDashboard dashboard = Robolectric.buildActivity(KeywordDashboard.class).setup().get();
        assertEquals(Arrays.asList(plan(50, 1), plan(2, 1)), rows(dashboard));

        // the trial month bought from the dashboard: the rows are reloaded, not added again
        IabHelper.setPurchaseSucceeds(true);
        dashboard.findViewById(R.id.btn_unlock_month_familiar).performClick();
        // Each earlier row appears only once, the new row sits between them, and the offer layout
        // is hidden after the purchase.
        assertEquals(Arrays.asList(plan(50, 1), plan(Integer.MAX_VALUE, 1), plan(2, 1)), rows(dashboard));
        assertEquals(View.GONE, dashboard.findViewById(R.id.familiar_subscription_layout).getVisibility());
    }

    @Test
    public void planSyncAddsOwnedStorePlansAndDropsTheOthers() {
        owned().addSubscriptionIfNotExist(3);
        // Owning the 3-month, 2-keyword SKU makes the sync add that plan, listed first.
        IabHelper.setOwnedSkus("keywordmarketingautoresponder.3month.2keywords");
        IaBillingService.checkIaBilling(context);
        assertEquals(Arrays.asList(plan(2, 3), plan(50, 1), plan(2, 1)),
                rows(Robolectric.buildActivity(KeywordDashboard.class).setup().get()));

        // With no SKUs owned, the sync drops the 3-month plan but keeps subscription 3, which was
        // stored directly.
        IabHelper.setOwnedSkus();
        IaBillingService.checkIaBilling(context);
        assertEquals(Arrays.asList(plan(50, 1), plan(2, 1)),
                rows(Robolectric.buildActivity(KeywordDashboard.class).setup().get()));
        assertTrue(owned().isSubscriptionExist(3));
    }
}
