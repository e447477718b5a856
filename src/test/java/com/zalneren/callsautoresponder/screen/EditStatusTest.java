/*
 * Robolectric tests of the status editors. They check that a status is created with its message,
 * that empty or already-used names are refused and that deletion works, that a keyword status
 * (status_type 3) is held to its keyword quota, and that the subscription status screen opens its
 * subscription and signature screens. The Screens helpers start activities, type names and confirm
 * dialogs, and ScreenDriver.alertId reports which alert the screen is showing.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zalneren.callsautoresponder.Responders.db;
import static com.zalneren.callsautoresponder.screen.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditStatusTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void statusIsCreatedRefusedAndDeleted() {
        EditStatus screen = start(EditStatus.class);
        // An empty name is refused with the empty-name alert before anything is stored.
        enterName(screen, R.id.add_status, "");
        assertEquals(DlgStatic.DLG_EMPTY_NAME, ScreenDriver.alertId(screen));
        // On a fresh database "Driving" is refused with alert id 20.
        enterName(screen, R.id.add_status, "Driving");
        assertEquals(20, ScreenDriver.alertId(screen));

        enterName(screen, R.id.add_status, "Gym");
        Spinner statuses = screen.findViewById(R.id.statuses);
        // A newly added status becomes the spinner's selection, so the save below applies to it.
        assertEquals("Gym", statuses.getSelectedItem().toString());
        ((EditText) screen.findViewById(R.id.status_message)).setText("At the gym");
        screen.findViewById(R.id.btn_save).performClick();
        Status gym = (Status) statuses.getSelectedItem();
        // The status row only holds a message id; the text is read from the messages table.
        int msgId = db().getStatusesTbl().getStatus(gym.getId()).getMsgId();
        assertEquals("At the gym", db().getMessagesTbl().getMessageById(msgId).getMessageText());

        screen.findViewById(R.id.delete_status).performClick();
        // Deletion waits for the confirmation dialog, so the row stays until its positive button
        // is pressed.
        positive(latest());
        assertFalse(db().getStatusesTbl().existStatusName("Gym"));
        // After deletion the spinner moves to another status.
        assertFalse("Gym".equals(statuses.getSelectedItem().toString()));
    }

    @Test
    public void keywordStatusOverTheQuotaIsRefused() {
        // status_type 3 opens the editor for keyword statuses.
        EditStatus screen = start(EditStatus.class,
                new Intent(RuntimeEnvironment.getApplication(), EditStatus.class).putExtra("status_type", 3));
        enterName(screen, R.id.add_status, "Shop");
        int shop = ((Status) ((Spinner) screen.findViewById(R.id.statuses)).getSelectedItem()).getId();
        EditText keywords = screen.findViewById(R.id.keywords);

        // a new install owns the built-in plan: 2 keywords
        keywords.setText("A,B,C");
        // Three keywords exceed the quota, so saving raises alert 67 and the keywords stay null in
        // the database.
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(67, ScreenDriver.alertId(screen));
        assertNull(db().getStatusesTbl().getStatus(shop).getKeyWords());
        // The quota alert has to be dismissed before saving again.
        positive(latest());

        // Two keywords fit the quota and are stored exactly as typed.
        keywords.setText("price,hours");
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("price,hours", db().getStatusesTbl().getStatus(shop).getKeyWords());
    }

    @Test
    public void subscriptionStatusOpensItsSubscriptionAndSignature() {
        EditSubscriptionMsgStatus screen = start(EditSubscriptionMsgStatus.class);
        enterName(screen, R.id.add_status, "News");
        screen.findViewById(R.id.btn_lists).performClick();
        Intent subscription = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditSubscriptionMessage.class.getName(), subscription.getComponent().getClassName());
        // A new status has no subscription yet, so -1 is passed as its id.
        assertEquals(-1, subscription.getIntExtra("subscription_id", 0));

        screen.findViewById(R.id.add_signature).performClick();
        Intent texts = shadowOf(screen).getNextStartedActivity();
        assertEquals(Subscription.class.getName(), texts.getComponent().getClassName());
        // The signature button opens the Subscription screen in signature mode through OPEN_TYPE.
        assertEquals(GeneralSubscriptionData.TYPE_SIGNATURE, texts.getIntExtra(Subscription.OPEN_TYPE, 0));
    }
}
