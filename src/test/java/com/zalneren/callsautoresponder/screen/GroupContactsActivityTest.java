/*
 * Robolectric tests for the group contacts screen: adding members by picking, by typing and by CSV
 * import, removing one, and exporting the members to a CSV file. setUp installs the fake contacts
 * provider and creates a "Family" group, and each test opens the screen on that group through
 * open(). Child screens the screen starts for a result are built from the recorded intent, and
 * passResult hands their result back as the system would. Work the screen gives to
 * AddContactGroupIntentService runs only when runService is called. tearDown calls
 * TestSupport.reset after each test.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.zalneren.callsautoresponder.FakeContactsProvider;
import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.db.ContactsHandler;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalneren.callsautoresponder.screen.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupContactsActivityTest {

    /**
     * Positions of the rows in the add-type chooser dialog; chooseAddType clicks the row at the
     * given position.
     */
    private static final int PICK = 0, BY_HAND = 1, IMPORT = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Row id of the group created in setUp; open() passes it to the screen as GROUP_ID.
     */
    private long groupId;
    /**
     * Set by open(), so a test must call open() before any helper that touches the screen or its
     * list.
     */
    private GroupContactsActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        // Installed before group() inserts through the content resolver.
        FakeContactsProvider.install();
        // AsyncTasks run their background part at once; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The title matches the GROUP_NAME extra that open() sends.
        groupId = group("Family");
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void addsPickedAndTypedContactsRemovesOneAndRefusesOneWithoutNumber() {
        // Bob is added before Ann, yet the picker lists Ann first, so the order shown does not
        // follow the order of insertion.
        FakeContactsProvider.addContact("Bob", "Ray", "5550200", ACCOUNT, GOOGLE);
        FakeContactsProvider.addContact("Ann", "Lee", "5550100", ACCOUNT, GOOGLE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        open();

        Intent pick = chooseAddType(PICK);
        // The picker is built from the intent the screen started for a result, as the system would
        // launch it.
        ContactsPickerActivity picker = Robolectric.buildActivity(ContactsPickerActivity.class, pick).setup().get();
        ListView contacts = picker.findViewById(R.id.contact_list);
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray"), texts(contacts));
        // Both rows are checked before the picker's add button returns them.
        row(contacts, 0).findViewById(R.id.check).performClick();
        row(contacts, 1).findViewById(R.id.check).performClick();
        picker.findViewById(R.id.adds_btn).performClick();
        // The pick result makes the screen start the service, and runService runs it so the list
        // shows both picked contacts.
        passResult(pick, picker);
        runService();
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray"), texts(list));

        Intent byHand = chooseAddType(BY_HAND);
        // A typed contact needs no runService: the list shows it as soon as the result is passed
        // back.
        passResult(byHand, typeContact(byHand, "Cy", "Fox", "5550300"));
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray", "Cy Fox"), texts(list));

        // Bob Ray, row 1, is marked through its delete control between two taps of the delete menu
        // item; the second tap opens a dialog whose item 0 removes him.
        clickMenu(screen, R.string.menu_delete);
        row(list, 1).findViewById(R.id.delete_id).performClick();
        clickMenu(screen, R.string.menu_delete);
        clickItem(ShadowDialog.getLatestDialog(), 0); // remove from this group
        assertEquals(Arrays.asList("Ann Lee", "Cy Fox"), texts(list));
        // Removing from the group keeps the contact itself, so it can still be found by its
        // number.
        assertNotNull(ContactsHandler.getInstance(app).getContactDisplayNameByPhoneNumber("5550200"));

        // Empty last name and phone: save shows the missing-phone alert, and the activity stays
        // open instead of finishing.
        AddContactActivity noNumber = typeContact(chooseAddType(BY_HAND), "Dee", "", "");
        assertEquals(DlgStatic.DLG_MISSING_PHONE, alertId(noNumber));
        assertFalse(noNumber.isFinishing());
    }

    /**
     * Checks that the typed names and number survive a garbage collection that runs while the
     * insert is still queued.
     */
    @Test
    public void aTypedContactKeepsItsDataUntilItsInsertRuns() {
        open();
        // the insert waits for a worker; memory is collected meanwhile
        List<Runnable> waiting = new ArrayList<>();
        // Replaces setUp's run-at-once executor for this test: tasks are stored and run only when
        // the test chooses.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        Intent byHand = chooseAddType(BY_HAND);
        AddContactActivity add = typeContact(byHand, "Cy", "Fox", "5550300");
        System.gc();
        // Runs the first queued task, the insert; remove(0) throws if the save queued nothing, and
        // idle() then delivers its result on the main looper.
        waiting.remove(0).run();
        idle();
        passResult(byHand, add);
        assertEquals(Arrays.asList("Cy Fox"), texts(list));
    }

    @Test
    public void importsACsvCountingBadAndDuplicateLinesAndRefusesATxt() throws Exception {
        open();
        // A .txt file is refused with the wrong-file-type alert before anything is imported, so no
        // service has to run.
        Intent txt = chooseAddType(IMPORT);
        shadowOf(screen).receiveResult(txt, Activity.RESULT_OK, new Intent().setData(file("contacts.txt", "Ann,Lee,5550100\n")));
        assertEquals(DlgStatic.DLG_WRONG_FILE_TYPE, alertId(screen));

        Intent csv = chooseAddType(IMPORT);
        shadowOf(screen).receiveResult(csv, Activity.RESULT_OK,
                new Intent().setData(file("contacts.csv", "Ann,Lee,5550100\nNobody,Smith\nAnn,Lee,555-0100\n")));
        runService();

        String report = message(ShadowDialog.getLatestDialog());
        assertTrue(report, report.contains("Imported contacts: 1\n"));
        assertTrue(report, report.contains("Bad data in lines: 2\n"));
        assertTrue(report, report.contains("Duplicates in lines: 3\n"));
        assertEquals(Arrays.asList("Ann Lee"), texts(list));
    }

    @Test
    public void aGroupWithNoAccountIsListedAndTakesPickedContacts() {
        ContactsHandler contacts = ContactsHandler.getInstance(app);
        // The group is created with no account name and no account type.
        assertTrue(contacts.addNewContactGroup("Local", null, null));
        // Stays -1 if no group named "Local" is listed, which makes the membership check below
        // fail.
        long local = -1;
        for (com.zalneren.callsautoresponder.data.ContactGroupData data : contacts.getContactsGroupList(true)) {
            if ("Local".equals(data.getGroupName())) {
                local = data.getId();
            }
        }
        long bob = FakeContactsProvider.addContact("Bob", "Ray", "5550200", null, null);

        // Calls the service's static loader directly instead of going through the screen, passing
        // the lookup key found by the phone number.
        com.zalneren.callsautoresponder.service.AddContactGroupIntentService.loadContactsToGroup(app, local, "Local",
                null, null, new String[]{contacts.getLookupByPhoneNumber("5550200")});
        runService();

        // The group then holds exactly the id that addContact returned for Bob.
        assertEquals(Arrays.asList(bob), contacts.getContactsIds(local));
    }

    @Test
    public void exportsTheMembersToTheCsvNamedInTheDoneDialog() throws Exception {
        // Bob and Ann are members; Cy is added to the contacts but not to the group, so the export
        // must leave Cy out.
        addMember(groupId, FakeContactsProvider.addContact("Bob", "Ray", "5550200", ACCOUNT, GOOGLE));
        addMember(groupId, FakeContactsProvider.addContact("Ann", "Lee", "+1 555-0100", ACCOUNT, GOOGLE));
        FakeContactsProvider.addContact("Cy", "Fox", "5550300", ACCOUNT, GOOGLE);
        open();

        // The R.id.add_group button starts the export, which runs inside the service.
        screen.findViewById(R.id.add_group).performClick();
        runService();

        String done = message(dialog(screen, "alertdialog"));
        assertEquals(DlgStatic.DLG_EXPORT_FINISHED_OK, alertId(screen));
        // The path is the text after the first " to " in the done message; + 4 skips those four
        // characters.
        String path = done.substring(done.indexOf(" to ") + 4);
        assertTrue(path, path.endsWith(".csv"));
        // One first,last,phone line per member, Ann before Bob, with each number written as
        // stored, space and dash included.
        assertEquals("Ann,Lee,+1 555-0100\nBob,Ray,5550200\n",
                new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    private void open() {
        // Group id, name and account are the extras the screen reads to know which group it shows.
        Intent intent = new Intent(app, GroupContactsActivity.class)
                .putExtra(GroupContactsActivity.GROUP_ID, groupId)
                .putExtra(GroupContactsActivity.GROUP_NAME, "Family")
                .putExtra(GroupContactsActivity.ACCOUNT_NAME, ACCOUNT)
                .putExtra(GroupContactsActivity.ACCOUNT_TYPE, GOOGLE);
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(GroupContactsActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.contact_list);
    }

    /** Picks a way to add contacts in the screen's chooser and returns the screen it opened. */
    private Intent chooseAddType(int type) {
        screen.findViewById(R.id.adds_btn).performClick();
        clickItem(dialog(screen, "chooseaddcontacttypedialog"), type);
        // Takes the oldest start recorded for the screen, so each call uses up one request; the
        // assertion fails if the choice started nothing.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(started);
        return started.intent;
    }

    /**
     * Fills the three fields, saves, and idles so the insert's result reaches the activity; the
     * activity is returned whether or not it finished, so callers can check its alert.
     */
    private AddContactActivity typeContact(Intent intent, String first, String last, String phone) {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.first_name)).setText(first);
        ((EditText) add.findViewById(R.id.last_name)).setText(last);
        ((EditText) add.findViewById(R.id.mobile_phone)).setText(phone);
        add.findViewById(R.id.btn_save).performClick();
        idle();
        return add;
    }

    /**
     * The child must already be finishing; its result code and data are then delivered to the
     * screen for the given request, and idle() lets the screen handle them.
     */
    private void passResult(Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * Writes the content as UTF-8 into the app cache directory, replacing any file of that name,
     * and returns a file Uri; the name's extension decides whether the screen accepts the file.
     */
    private Uri file(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }
}
