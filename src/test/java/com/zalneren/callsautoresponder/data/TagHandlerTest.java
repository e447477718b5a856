/*
 * insertTags replaces %fn% and %ln% with the first and last name of the contact found by phone
 * number. The number matches even though the contact is stored as "+1 555-0100" and looked up as
 * "5550100". For a number with no contact, the tags are replaced by empty strings.
 */
package com.zalneren.callsautoresponder.data;

import android.app.Application;

import com.zalneren.callsautoresponder.FakeContactsProvider;
import com.zalneren.callsautoresponder.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void fillsAKnownCallersNamesAndDropsTheTagsForAnUnknownNumber() {
        FakeContactsProvider.install();
        FakeContactsProvider.addContact("John", "Smith", "+1 555-0100", "me@example.com", "com.google");

        // Every occurrence is replaced, so both %fn% tags become "John".
        assertEquals("Hi John Smith, bye John", TagHandler.insertTags(app, "Hi %fn% %ln%, bye %fn%", "5550100"));
        // Nothing else in the text changes: "Hi %fn%%ln%, bye %fn%" gives "Hi , bye ".
        assertEquals("Hi , bye ", TagHandler.insertTags(app, "Hi %fn%%ln%, bye %fn%", "5550199"));
    }
}
