/*
 * Exercises ContactsHandler against FakeContactsProvider, which is installed before each test. The
 * tests cover looking up a contact by phone number regardless of formatting; creating a group,
 * adding to it and removing from it; and importing a CSV file into a group. NoRawContacts is a
 * provider that returns null for raw contact queries. With it, an import fails only on the line of
 * a contact that already exists and still completes the other lines.
 */
package com.zalneren.callsautoresponder.db;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import com.zalneren.callsautoresponder.FakeContactsProvider;
import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.service.ProcessListener;
import com.zalneren.callsautoresponder.service.ProgressListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsHandlerTest {

    private static final String ACCOUNT = "me@gmail.com";
    /**
     * The account type passed with every group and contact, taken from ContactsHandler itself.
     */
    private static final String GOOGLE = ContactsHandler.GOOGLE_ACCOUNT_TYPE;

    private final Application app = RuntimeEnvironment.getApplication();
    private ContactsHandler handler;

    /**
     * A listener that ignores progress and finish callbacks, for the group reads that require one.
     */
    private static final ProgressListener NO_PROGRESS = new ProgressListener() {
        @Override
        public void onProgress(int persent) {
        }

        @Override
        public void onFinish(int errorCode, String msg) {
        }
    };

    @Before
    public void setUp() {
        // Installed before each test, so every query in the test goes to the fake provider.
        FakeContactsProvider.install();
        handler = ContactsHandler.getInstance(app);
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void numbersMatchIgnoringFormatting() {
        long id = FakeContactsProvider.addContact("John", "Smith", "+1 555-0100", ACCOUNT, GOOGLE);

        // The stored number "+1 555-0100" is matched by "5550100", by "+15550100" and, below, by
        // "(555) 0100".
        assertEquals("John Smith", handler.getContactDisplayNameByPhoneNumber("5550100"));
        assertArrayEquals(new String[]{"John", "Smith"}, handler.getContactDataByPhoneNumber(app, "+15550100"));
        String lookup = handler.getLookupByPhoneNumber("(555) 0100");
        assertNotNull(lookup);
        assertEquals(id, handler.getContactIdByLookup(lookup));
        // By lookup key, the handler returns the number exactly as stored, formatting included.
        assertEquals("+1 555-0100", handler.getContactPhoneNumberByLookup(lookup));
        assertEquals("John Smith", handler.getContactDisplayNameByLookup(lookup));
        assertTrue(handler.isContactHasNumber(id, "555-0100"));
        // getContactLookup on the contact's URI gives three strings: the lookup key, the display
        // name and "1".
        assertArrayEquals(new String[]{lookup, "John Smith", "1"},
                handler.getContactLookup(ContentUris.withAppendedId(Contacts.CONTENT_URI, id)));

        // An unknown number gives null from the name and data lookups and false from
        // isContactExist.
        assertNull(handler.getContactDisplayNameByPhoneNumber("5550199"));
        assertNull(handler.getContactDataByPhoneNumber(app, "+15550199"));
        assertFalse(handler.isContactExist("5550199"));
        assertTrue(handler.isContactExist("5550100"));
    }

    @Test
    public void groupsHoldCreatedAndAddedContacts() {
        // A newly created group is found by its exact name and starts with a contact count of 0.
        assertTrue(handler.addNewContactGroup("Family", GOOGLE, ACCOUNT));
        assertTrue(handler.hasGroupWithName("Family"));
        assertFalse(handler.hasGroupWithName("Work"));
        ArrayList<ContactGroupData> groups = handler.getContactsGroupList(true);
        assertEquals(1, groups.size());
        assertEquals("Family", groups.get(0).getGroupName());
        assertEquals(0, groups.get(0).getContactCount());
        long groupId = groups.get(0).getId();

        // createContactInGroup both creates the contact and puts it in the group.
        assertTrue(handler.createContactInGroup("Ann", "Lee", "+1 555-0200", groupId, ACCOUNT, GOOGLE));
        long bob = FakeContactsProvider.addContact("Bob", "Ray", "5550300", ACCOUNT, GOOGLE);
        assertTrue(handler.addContactToGroup(groupId, ContentUris.withAppendedId(Contacts.CONTENT_URI, bob)));
        // Contact id 999 does not exist, so adding it fails and the group count stays 2.
        assertFalse(handler.addContactToGroup(groupId, ContentUris.withAppendedId(Contacts.CONTENT_URI, 999)));

        assertEquals(2, handler.getContactsGroupList(false).get(0).getContactCount());
        // Members come back in the order they joined. Index 1 holds the display name and index 2
        // holds "true".
        ArrayList<String[]> members = handler.getContactsOfCroup(groupId, NO_PROGRESS);
        assertEquals(2, members.size());
        assertEquals("Ann Lee", members.get(0)[1]);
        assertEquals("true", members.get(0)[2]);
        // The detail rows hold first name, last name and phone, in the same order as the members.
        assertTrue(Arrays.deepEquals(new String[][]{{"Ann", "Lee", "+1 555-0200"}, {"Bob", "Ray", "5550300"}},
                handler.getContactsDitailsOfCroup(groupId, NO_PROGRESS).toArray()));
        ArrayList<Long> ids = handler.getContactsIds(groupId);
        assertEquals(2, ids.size());
        assertTrue(ids.contains(bob));

        // Removing Bob from the group leaves the contact itself in place; his number still
        // resolves to "Bob Ray".
        assertTrue(handler.deleteContactsFromGroup(groupId, new ArrayList<>(Arrays.asList(bob))));
        assertEquals(1, handler.getContactsIds(groupId).size());
        assertEquals("Bob Ray", handler.getContactDisplayNameByPhoneNumber("5550300"));

        long ann = handler.getContactsIds(groupId).get(0);
        // deleteContacts removes Ann from the contacts altogether, so her number no longer
        // resolves and the group is empty.
        assertTrue(handler.deleteContacts(new ArrayList<>(Arrays.asList(ann))));
        assertNull(handler.getContactDisplayNameByPhoneNumber("5550200"));
        assertEquals(0, handler.getContactsIds(groupId).size());

        handler.deleteGroup(new ArrayList<>(Arrays.asList(groupId)));
        assertFalse(handler.hasGroupWithName("Family"));
        // Once the only group is deleted, getContactsGroupList returns null rather than an empty
        // list.
        assertNull(handler.getContactsGroupList(true));
    }

    @Test
    public void anExistingContactWhoseRawContactsCannotBeReadFailsOnlyItsImportLine() throws Exception {
        // From here on, the contacts authority is served by NoRawContacts, so the group and Bob
        // below are stored in that provider.
        Robolectric.setupContentProvider(NoRawContacts.class, ContactsContract.AUTHORITY);
        handler.addNewContactGroup("Family", GOOGLE, ACCOUNT);
        long groupId = handler.getContactsGroupList(true).get(0).getId();
        FakeContactsProvider.addContact("Bob", "Ray", "5550300", ACCOUNT, GOOGLE);
        File csv = new File(app.getCacheDir(), "import.csv");
        Files.write(csv.toPath(), "Bob,Ray,5550300\nAnn,Lee,5550200\n".getBytes(StandardCharsets.UTF_8));
        // A one-element array lets the anonymous listener store its result for the assertion
        // below.
        final String[] outcome = new String[1];

        handler.importContactsFromFileToGroup(ACCOUNT, GOOGLE, groupId, Uri.fromFile(csv).toString(), new ProcessListener() {
            @Override
            public void onFinish(int successCount, ArrayList<Integer> badDataLines, ArrayList<Integer> duplicateLines,
                                 ArrayList<Integer> errorLines) {
                outcome[0] = successCount + " ok, errors " + errorLines;
            }

            @Override
            public void onError(int errorCode) {
                outcome[0] = "error " + errorCode;
            }
        });

        // Ann is imported. Bob's line, the first line counted from 1, is reported in errorLines
        // because his raw contacts cannot be read, and the import goes on past it.
        assertEquals("1 ok, errors [1]", outcome[0]);
        assertEquals("Ann Lee", handler.getContactDisplayNameByPhoneNumber("5550200"));
    }

    /** A contacts provider whose raw contacts can't be read. */
    public static class NoRawContacts extends FakeContactsProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Any path starting with "/raw_contacts" gets null; every other query is answered by
            // FakeContactsProvider.
            return uri.getPath().startsWith("/raw_contacts") ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }
}
