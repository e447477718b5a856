/*
 * Tests the screens that edit a status's emergency, personalized, sender and block lists, against
 * a fake contacts provider with read permission granted. Each test either switches a responder on
 * with chosen settings or creates a sender profile. It opens a list screen with status_id and
 * list_type extras. Pickers are driven by building them from the intent the screen queued and
 * handing their result back through the shadow. The tests then check both the list rows and how
 * replies to calls and texts change.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.FakeContactsProvider;
import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.ui.CustomEditText;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalneren.callsautoresponder.Responders.*;
import static com.zalneren.callsautoresponder.screen.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusListsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Installed before each test, so contacts the tests add are the ones the screens query;
        // the permission granted next is needed to read them.
        FakeContactsProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /** A running responder ("Driving now") with these settings; returns its status id. */
    private int responderOn(SettingsHandler.Data data) {
        // Settings are saved before the profile is turned on, so the running responder uses them;
        // statusOf gives the status id the list screens take.
        int profileId = newProfile(1, "Driving now", "");
        saveSettings(profileId, data);
        assertTrue(StatusHandler.turnProfileOn(app, profileId));
        return statusOf(profileId);
    }

    private static <T extends Activity> T open(Class<T> screen, int statusId, int listType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("status_id", statusId).putExtra("list_type", listType);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent started(Activity screen) {
        // Consumes the next intent started for a result, so each call returns a different request,
        // or null when none was started.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private static void passResult(Activity screen, Intent request, Activity finished) {
        // The finished screen must have called finish; its result code and data are then delivered
        // to the caller as the platform would deliver them.
        assertTrue(finished.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Picks the named contacts in the picker the list screen opened. */
    private static void pickContacts(Activity screen, String... names) {
        // The picker is built from the exact request intent, so it sees the extras the list screen
        // sent.
        Intent request = started(screen);
        ContactsPickerActivity picker = Robolectric.buildActivity(ContactsPickerActivity.class, request).setup().get();
        ListView contacts = picker.findViewById(R.id.contact_list);
        for (String name : names) {
            // Rows are found by their shown text; indexOf gives -1 for a name that is not listed.
            row(contacts, texts(contacts).indexOf(name)).findViewById(R.id.check).performClick();
        }
        picker.findViewById(R.id.adds_btn).performClick();
        passResult(screen, request, picker);
        // runService is called after the result arrives and before the test reads the list.
        runService();
    }

    @Test
    public void listsEditorShowsTheCountsAndOpensEachList() {
        int statusId = responderOn(new SettingsHandler.Data());
        // List types 1 and 2 get one and two contacts, plus one blocked number, which gives the
        // counts 1 2 1 below.
        db().getContactListsTbl().insertContactToList(statusId, 1, "L1", "Ann A");
        db().getContactListsTbl().insertContactToList(statusId, 2, "L2", "Bob B");
        db().getContactListsTbl().insertContactToList(statusId, 2, "L3", "Cy C");
        db().getBlockListTbl().insertDataToBlockList(statusId, "5550000");
        ReplayStatusListsEditor editor = open(ReplayStatusListsEditor.class, statusId, 0);
        assertEquals("1 2 1", count(editor, R.id.emergency_count) + " " + count(editor, R.id.personilized_count)
                + " " + count(editor, R.id.block_count));

        // Each click is followed by started, which consumes that click's intent so the next call
        // sees the next one.
        editor.findViewById(R.id.emergency).performClick();
        Intent emergency = started(editor);
        assertEquals(EditContactList.class.getName(), emergency.getComponent().getClassName());
        assertEquals(1, emergency.getIntExtra("list_type", 0));
        editor.findViewById(R.id.personalized).performClick();
        Intent personalized = started(editor);
        assertEquals(PersonalizedContactList.class.getName(), personalized.getComponent().getClassName());
        assertEquals(2, personalized.getIntExtra("list_type", 0));
        editor.findViewById(R.id.block).performClick();
        Intent block = started(editor);
        assertEquals(BlockList.class.getName(), block.getComponent().getClassName());
        assertEquals(statusId, block.getIntExtra("status_id", 0));

        BlockList blockList = Robolectric.buildActivity(BlockList.class, block).setup().get();
        // The first menu click turns delete mode on and shows row checkboxes; the second deletes
        // the checked row.
        clickMenu(blockList, R.string.menu_delete);
        row(blockList.findViewById(R.id.block_list), 0).findViewById(R.id.delete_id).performClick();
        clickMenu(blockList, R.string.menu_delete);
        // Cancel finishes the block list; passing its result back makes the editor show a block
        // count of 0.
        blockList.findViewById(R.id.cancel_Button).performClick();
        passResult(editor, block, blockList);
        assertEquals("0", count(editor, R.id.block_count));

        editor.findViewById(R.id.block_tooltip).performClick();
        // The tooltip is the latest popup the application showed; its content must be a TextView
        // holding the block list description.
        PopupWindow tooltip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals(app.getString(R.string.blocklist_desc), ((TextView) tooltip.getContentView()).getText().toString());
    }

    @Test
    public void personalizedContactGetsItsOwnMessage() {
        int statusId = responderOn(new SettingsHandler.Data());
        long ann = FakeContactsProvider.addContact("Ann", "A", "5557001", null, null);
        long cy = FakeContactsProvider.addContact("Cy", "C", null, null, null);
        PersonalizedContactList screen = open(PersonalizedContactList.class, statusId, 2);

        // Ann has a phone number and is accepted; Cy has none and is refused with alert 61;
        // picking Ann again gives alert 60, and the list still holds only Ann.
        pickContact(screen, ann);
        pickContact(screen, cy);
        assertEquals(61, alertId(screen));
        pickContact(screen, ann);
        assertEquals(60, alertId(screen));
        assertEquals(Arrays.asList("Ann A"), texts(screen.findViewById(R.id.contact_list)));

        // Back with no message typed raises alert 62 and keeps the screen open.
        screen.onBackPressed();
        assertEquals(62, alertId(screen));
        assertFalse(screen.isFinishing());

        CustomEditText message = screen.findViewById(R.id.message_title);
        message.setText("Hi Ann");
        // IME_ACTION_DONE stores the typed text; after that a text from Ann's number gets "Hi
        // Ann", while another number still gets the status text.
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        sms("5557001", "Where are you");
        assertEquals("5557001: Hi Ann", takeSent());
        sms("5557002", "Hi");
        assertEquals("5557002: Driving now", takeSent());

        // With the message set, back finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private static void pickContact(Activity screen, long contactId) {
        screen.findViewById(R.id.adds_btn).performClick();
        Intent pick = started(screen);
        // The add button must start a standard ACTION_PICK; the result handed back is the
        // contact's content URI, as a contacts app returns it.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
        idle();
    }

    @Test
    public void blockedRangeGetsNoAnswer() {
        // With SIM country us, numbers typed without a country code are stored as +1 plus ten
        // digits, so 212 555 0000 becomes +12125550000.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        int statusId = responderOn(new SettingsHandler.Data());
        BlockList screen = open(BlockList.class, statusId, 0);

        // Item 0 of the add dialog chooses a single number, item 1 a range.
        addBlock(screen, 0);
        ((EditText) screen.findViewById(R.id.block_number)).setText("212 555 0000");
        screen.findViewById(R.id.add_block_number).performClick();
        addBlock(screen, 1);
        ((EditText) screen.findViewById(R.id.start_block_range)).setText("212 555 1000");
        ((EditText) screen.findViewById(R.id.end_block_range)).setText("212 555 1999");
        screen.findViewById(R.id.add_block_range).performClick();
        assertEquals(Arrays.asList("+12125550000", "+12125551000 - +12125551999"),
                texts(screen.findViewById(R.id.block_list)));
        // OK on the dialog as it opens, single number checked, opens the number form
        screen.findViewById(R.id.add_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_block_number_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.add_block_range_layout).getVisibility());

        // 2125551500 falls inside the blocked range 1000 to 1999 and gets no reply; 2125552500 is
        // outside it and is answered.
        call("2125551500", false);
        assertNull(takeSent());
        call("2125552500", false);
        assertEquals("2125552500: Driving now", takeSent());
    }

    private static void addBlock(BlockList screen, int type) {
        screen.findViewById(R.id.add_btn).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        clickItem(choose, type);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void emergencyContactIsNotAnswered() {
        SettingsHandler.Data data = new SettingsHandler.Data();
        // notReplayEmergency is set, so callers on the emergency list get no reply once they are
        // added.
        data.notReplayEmergency = true;
        int statusId = responderOn(data);
        FakeContactsProvider.addContact("Ann", "A", "5557001", null, null);
        FakeContactsProvider.addContact("Bob", "B", "5557002", null, null);
        // Before Ann is on the list, her call is answered.
        call("5557001", false);
        assertEquals("5557001: Driving now", takeSent());

        EditContactList screen = open(EditContactList.class, statusId, 1);
        screen.findViewById(R.id.adds_btn).performClick();
        // adds_btn opens the contact picker, and pickContacts reads its request and returns Ann.
        pickContacts(screen, "Ann A");
        assertEquals(Arrays.asList("Ann A"), texts(screen.findViewById(R.id.contact_list)));

        call("5557001", false);
        // Now that Ann is on the emergency list, the same number gets no reply.
        assertNull(takeSent());
    }

    @Test
    public void senderSendsToTheContactsLeftOnItsList() {
        long family = group("Family");
        String[] names = {"Ann", "Bob", "Cy", "Dee"};
        for (int i = 0; i < names.length; i++) {
            // Phones run from 5557001 to 5557004, Ann to Dee in order.
            long id = FakeContactsProvider.addContact(names[i], "X", "555700" + (i + 1), ACCOUNT, GOOGLE);
            // Bob and Cy (i 1 and 2) become Family members; Ann and Dee stay outside it.
            if (i == 1 || i == 2) {
                addMember(family, id);
            }
        }
        int profileId = newProfile(2, "Meeting at 5", "");
        // Opens list type 3 of the sender profile's status; Ann is added alone, the Family group
        // then adds Bob and Cy, and Dee is never added.
        EditContactList screen = open(EditContactList.class, statusOf(profileId), 3);
        ListView list = screen.findViewById(R.id.contact_list);

        screen.findViewById(R.id.adds_btn).performClick();
        pickContacts(screen, "Ann X");
        screen.findViewById(R.id.add_group).performClick();
        Intent request = started(screen);
        GroupChooser chooser = Robolectric.buildActivity(GroupChooser.class, request).setup().get();
        ListView groups = chooser.findViewById(R.id.contact_list);
        // Row 0 is expected to be Family; adds_btn then returns the chosen group.
        groups.performItemClick(row(groups, 0), 0, groups.getItemIdAtPosition(0));
        chooser.findViewById(R.id.adds_btn).performClick();
        passResult(screen, request, chooser);
        // runService runs after the group result, so all three contacts are listed before the
        // assert.
        runService();
        assertEquals(Arrays.asList("Ann X", "Bob X", "Cy X"), texts(list));

        clickMenu(screen, R.string.menu_delete);
        // Row 1 is Bob; deleting it leaves Ann and Cy.
        row(list, 1).findViewById(R.id.delete_id).performClick();
        clickMenu(screen, R.string.menu_delete);
        assertEquals(Arrays.asList("Ann X", "Cy X"), texts(list));

        assertTrue(StatusHandler.turnProfileOn(app, profileId));
        // Turning the sender on starts a service; running it fills sending_mms_v2, which is read
        // sorted by phone number.
        TestSupport.runStartedServices();
        List<String> phones = new ArrayList<>();
        Cursor c = db().getDb().rawQuery("select phone_number from sending_mms_v2 order by phone_number", null);
        while (c.moveToNext()) {
            phones.add(c.getString(0));
        }
        c.close();
        // Bob's 5557002 went with his deleted row, and Dee's 5557004 was never added.
        assertEquals(Arrays.asList("5557001", "5557003"), phones);
    }

    private static String count(Activity screen, int id) {
        // Returns the view's text as shown, for the editor's count fields.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
