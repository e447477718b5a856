/*
 * Robolectric tests that drive the subscription screens and the SMS reply path from end to end.
 * Each test builds activities and works them through the text, type and click helpers. Each click
 * is followed by an idle of the main looper, so dialogs and saves settle before the asserts read
 * the screen or the database reached through db(). Data saved by one screen outlives it, as the
 * reopened screen shows, so every test ends with TestSupport.reset. SMS tests feed messages with
 * sms and read the reply with takeSent, both from the statically imported Responders helpers.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalneren.callsautoresponder.Responders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /**
     * Taken from the statically imported Responders helper when each test instance is built, and
     * used for intents and string lookups.
     */
    private final Context context = context();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * The cast also covers EditText fields, since EditText is a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click handler posted, such as dialogs or saves, before the caller
        // asserts anything.
        ScreenDriver.idle();
    }

    @Test
    public void generalTextsAreSavedAndThePrivacyLinkIsChecked() {
        // OPEN_TYPE set to the signature type opens the signature section expanded and leaves the
        // legal section collapsed, as the next two asserts check.
        Subscription screen = Robolectric.buildActivity(Subscription.class,
                new Intent(context, Subscription.class).putExtra(Subscription.OPEN_TYPE, GeneralSubscriptionData.TYPE_SIGNATURE)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.signature_settings).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.legal_settings).getVisibility());
        // Expanding the legal section shows the default legal message until one is saved.
        click(screen, R.id.legal_title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.legal_settings).getVisibility());
        assertEquals(screen.getString(R.string.legal_msg_default), text(screen, R.id.legal_msg));

        // An empty privacy link and a link without a scheme each raise a different alert. Only a
        // full URL passes, and it starts a view intent whose data is that URL.
        click(screen, R.id.btn_validate);
        assertEquals(52, ScreenDriver.alertId(screen));
        type(screen, R.id.privacy_link, "example.com/pp");
        click(screen, R.id.btn_validate);
        assertEquals(53, ScreenDriver.alertId(screen));
        // After the scheme-less link is refused, the field is reset to hold just the scheme.
        assertEquals("http://", text(screen, R.id.privacy_link));
        type(screen, R.id.privacy_link, "https://example.com/pp");
        click(screen, R.id.btn_validate);
        assertEquals("https://example.com/pp", shadowOf(screen).getNextStartedActivity().getDataString());

        type(screen, R.id.legal_msg, "Rates apply.");
        type(screen, R.id.signature_msg, "Ann");
        click(screen, R.id.btn_save);
        // A successful save finishes the activity.
        assertTrue(screen.isFinishing());

        // Built without the OPEN_TYPE extra, so it shows only what was stored: the legal,
        // signature and privacy link texts.
        Subscription reopened = Robolectric.buildActivity(Subscription.class).setup().get();
        assertEquals("Rates apply.", text(reopened, R.id.legal_msg));
        assertEquals("Ann", text(reopened, R.id.signature_msg));
        assertEquals("https://example.com/pp", text(reopened, R.id.privacy_link));
        // The restore result is read from the stored general subscriptions, not from the screen,
        // so it proves the default was written back.
        click(reopened, R.id.btn_restore);
        assertEquals(screen.getString(R.string.legal_msg_default),
                GeneralSubscriptionData.getMessageByType(db().getGeneralSubscriptionTbl().getSubscriptions(-1), 4));
    }

    /**
     * Expects the latest dialog to be the add-subscription AlertDialog. It fills in its name,
     * confirms, and idles so the result is applied.
     */
    private static void addSubscription(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_status_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle();
    }

    @Test
    public void subscriptionsAreAddedEditedAndDeleted() {
        EditSubscriptionMessage screen = Robolectric.buildActivity(EditSubscriptionMessage.class).setup().get();
        // no subscription yet: the add dialog opens at once
        addSubscription("");
        // An empty name is refused with the empty-name alert, and nothing is created.
        assertEquals(DlgStatic.DLG_EMPTY_NAME, ScreenDriver.alertId(screen));

        click(screen, R.id.add_subscription);
        addSubscription("News");
        // A newly added subscription becomes the spinner's selected item.
        assertEquals("News", ((SubscriptionData) ((Spinner) screen.findViewById(R.id.subscriptions)).getSelectedItem()).getName());
        click(screen, R.id.add_subscription);
        // Adding the same name a second time is refused as a duplicate.
        addSubscription("News");
        assertEquals(DlgStatic.DLG_DUPLICATE_SUBSCR_NAME, ScreenDriver.alertId(screen));

        // Edits to the selected subscription reach the table only on save, which leaves exactly
        // one row with the new name and keywords.
        type(screen, R.id.subscription_name, "Daily news");
        type(screen, R.id.subscribe_keywords, "JOIN");
        click(screen, R.id.btn_save);
        assertEquals(DlgStatic.DLG_SAVED, ScreenDriver.alertId(screen));
        List<SubscriptionData> saved = db().getSubscriptionsTbl().getSubscriptions();
        assertEquals(1, saved.size());
        assertEquals("Daily news", saved.get(0).getName());
        assertEquals("JOIN", saved.get(0).getSubscribeKeywords());

        // Delete asks for confirmation using the current saved name. Confirming removes the row.
        click(screen, R.id.delete_subscriptinon);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the subscription Daily news?", ScreenDriver.message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle();
        assertEquals(0, db().getSubscriptionsTbl().getSubscriptions().size());

        // edits not yet saved are kept when another subscription is added
        click(screen, R.id.add_subscription);
        addSubscription("News");
        // These keywords are typed but not saved. Adding "Sports" still stores them on the "News"
        // row and switches the editor to the new subscription.
        type(screen, R.id.subscribe_keywords, "NEWS");
        click(screen, R.id.add_subscription);
        addSubscription("Sports");
        assertEquals("NEWS", db().getSubscriptionsTbl().getSubscriptions().get(0).getSubscribeKeywords());
        assertEquals("Sports", text(screen, R.id.subscription_name));
    }

    /** The phone numbers the subscribers screen of the subscription lists, once its query is done. */
    private static List<String> subscribers(int subscriptionId) throws InterruptedException {
        EditSubscriptionMessage editor = Robolectric.buildActivity(EditSubscriptionMessage.class,
                new Intent().putExtra("subscription_id", subscriptionId)).setup().get();
        click(editor, R.id.subscribers_edit);
        SubscribersListActivity screen = Robolectric.buildActivity(SubscribersListActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.contact_list);
        // The adapter's cursor is set later than setup. The loop therefore polls up to 100 times,
        // sleeping 20 ms and idling each time, for about 2 seconds in all, until a cursor is
        // present.
        for (int i = 0; i < 100 && ((CursorAdapter) list.getAdapter()).getCursor() == null; i++) {
            Thread.sleep(20);
            ScreenDriver.idle();
        }
        List<String> phones = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's phone number is read from its text2 view.
            phones.add(((TextView) ScreenDriver.row(list, i).findViewById(R.id.text2)).getText().toString());
        }
        return phones;
    }

    @Test
    public void smsWithItsKeywordsSubscribesAndUnsubscribesTheSender() throws Exception {
        int id = db().getSubscriptionsTbl().createNewSubscription("News");
        // Keywords are comma-separated. Lowercase "join" still subscribes, the two-word "START
        // NEWS" matches whole, and "Hello" matches nothing, so two numbers are listed.
        db().getSubscriptionsTbl().updateSubscription(id, "News", "Text JOIN for news", "JOIN, START NEWS", "QUIT", "");

        sms("5551234", "join");
        sms("5559876", "Hello");
        sms("5554321", "START NEWS");
        assertEquals(2, subscribers(id).size());
        assertTrue(subscribers(id).contains("5551234"));

        // "Quit" in a different case from the stored "QUIT" still removes the sender, leaving only
        // 5554321.
        sms("5551234", "Quit");
        assertEquals(java.util.Arrays.asList("5554321"), subscribers(id));
    }

    @Test
    public void statusEditorGivesTheAnswersTheChosenSubscriptionsOffer() {
        int news = db().getSubscriptionsTbl().createNewSubscription("News");
        db().getSubscriptionsTbl().updateSubscription(news, "News", "Text JOIN for news", "JOIN", "QUIT", "");
        int deals = db().getSubscriptionsTbl().createNewSubscription("Deals");
        db().getSubscriptionsTbl().updateSubscription(deals, "Deals", "Text DEALS for deals", "DEALS", "QUIT", "");
        int profileId = newProfile(1, "Driving now", "");

        EditStatus editor = Screens.start(EditStatus.class,
                new Intent(context, EditStatus.class).putExtra("status_id", statusOf(profileId)));
        ((Spinner) editor.findViewById(R.id.status_subscription)).setSelection(1);
        click(editor, R.id.send_opt_in);
        click(editor, R.id.add_legal_text);
        click(editor, R.id.btn_save);
        // With opt-in and legal text switched on and saved, turning the profile on must succeed
        // before any SMS is handled.
        assertTrue(StatusHandler.turnProfileOn(context, profileId));

        sms("5552000", "Where are you");
        // The reply joins three parts with newlines: the status text, the chosen subscription's
        // opt-in text, and the default legal message. It is prefixed with the sender's number in
        // takeSent's format.
        assertEquals("5552000: Driving now\nText DEALS for deals\n" + context.getString(R.string.legal_msg_default),
                takeSent());
    }

    @Test
    public void subscribersGetTheReplyThenTheSubscriptionMessageAtItsTime() {
        int news = db().getSubscriptionsTbl().createNewSubscription("Market news");
        db().getSubscriptionsTbl().updateSubscription(news, "Market news", "", "JOIN, DEALS", "QUIT", "Welcome to Market news");
        // newProfile is given a time one hour ahead, 60 × 60 × 1000 ms. Firing the next alarm
        // later ends the profile.
        int profileId = newProfile(4, "Deals today", "", System.currentTimeMillis() + 60 * 60 * 1000L);
        Status status = db().getStatusesTbl().getStatus(statusOf(profileId));
        // Links the status to the news subscription, with an empty text and all five flags false.
        db().getStatusesTbl().updateStatus(status.getId(), status.getName(), status.getMsgId(), "", news,
                false, false, false, false, false);
        assertTrue(StatusHandler.turnProfileOn(context, profileId));

        // Subscribing is answered with the subscription's welcome text. 5557002 subscribes through
        // the second keyword "DEALS". 5557003 joins and then quits, so it is left out.
        sms("5557001", "join");
        assertEquals("5557001: Welcome to Market news", takeSent());
        sms("5557002", "Deals");
        sms("5557003", "JOIN");
        sms("5557003", "quit");

        // Fires the next scheduled alarm, idles, and runs the services it started, which queue the
        // subscription message for each subscriber.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(TestSupport.nextAlarm(context));
        ScreenDriver.idle();
        TestSupport.runStartedServices();
        List<String> sent = new ArrayList<>();
        // Queued rows carry the status's message id. Ordering by phone makes the list comparable,
        // and each row is reported sent with RESULT_OK.
        Cursor c = db().getDb().rawQuery("select _id, phone_number from sending_mms_v2 where message = ? order by phone_number",
                new String[] {String.valueOf(status.getMsgId())});
        while (c.moveToNext()) {
            sent.add(c.getString(1));
            reportSent(c.getLong(0), Activity.RESULT_OK);
        }
        c.close();
        assertEquals(Arrays.asList("5557001", "5557002"), sent);
        // After the scheduled send, the profile is no longer working.
        assertFalse(db().getProfilersTbl().getProfileById(profileId).isWorkingNow());
    }
}
