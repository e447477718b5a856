/*
 * Robolectric tests of GroupChooser run against a fake contacts provider. One test creates a group
 * under a chosen account, checks that the same name is refused even under another account, and
 * deletes the group through the delete menu. The other checks that pick mode returns the selected
 * group's id as the activity result. setUp installs the fake provider before each test. ACCOUNT,
 * GOOGLE, group, addMember, texts, row, clickMenu, dialog, alertId and idle come from
 * ScreenDriver.
 */
package com.zalneren.callsautoresponder.screen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

import java.util.Arrays;

import static com.zalneren.callsautoresponder.screen.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupChooserTest {

    /**
     * A second account, so that the add-group dialog's account spinner offers a real choice.
     */
    private static final String WORK = "work@example.com";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The provider is installed before each test so that groups and contacts come from the
        // fake store.
        FakeContactsProvider.install();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void createsAGroupUnderItsAccountRefusesItsNameAgainAndDeletesIt() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, GOOGLE));
        shadowOf(AccountManager.get(app)).addAccount(new Account(WORK, GOOGLE));
        GroupChooser chooser = Robolectric.buildActivity(GroupChooser.class).setup().get();
        ListView list = chooser.findViewById(R.id.contact_list);

        addGroup(chooser, "Family", WORK);
        // Each row shows the group name with its member count, which is 0 for a new group.
        assertEquals(Arrays.asList("Family (0)"), texts(list));
        assertEquals(WORK, ((TextView) row(list, 0).findViewById(R.id.account_name)).getText().toString());

        // The same name under the other account is still refused, and the list keeps its one row.
        addGroup(chooser, "Family", ACCOUNT);
        assertEquals(DlgStatic.GROUP_WITH_NAME_EXIST_DIALOG, alertId(chooser));
        assertEquals(1, list.getCount());

        // The row is removed by the delete menu, then the row's delete control, then the delete
        // menu again, and the group is also gone from the contacts store.
        clickMenu(chooser, R.string.menu_delete);
        row(list, 0).findViewById(R.id.delete_id).performClick();
        clickMenu(chooser, R.string.menu_delete);
        assertEquals(0, list.getCount());
        assertFalse(ContactsHandler.getInstance(app).hasGroupWithName("Family"));
    }

    @Test
    public void pickModeReturnsTheChosenGroup() {
        long family = group("Family");
        long work = group("Work");
        addMember(family, FakeContactsProvider.addContact("Ann", "Lee", "5550100", ACCOUNT, GOOGLE));
        addMember(work, FakeContactsProvider.addContact("Bob", "Ray", "5550200", ACCOUNT, GOOGLE));
        // status_id and list_type open the chooser in pick mode.
        Intent pick = new Intent(app, GroupChooser.class).putExtra("status_id", 3).putExtra("list_type", 1);
        GroupChooser chooser = Robolectric.buildActivity(GroupChooser.class, pick).setup().get();
        ListView list = chooser.findViewById(R.id.contact_list);

        // The row is found by its label, "Work" with one member, instead of by a fixed position.
        int position = texts(list).indexOf("Work (1)");
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        // In pick mode the same adds_btn confirms the selection and finishes the screen.
        chooser.findViewById(R.id.adds_btn).performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The picked group's id comes back under the GROIP_ID extra; -1 would mean it is missing.
        assertEquals(work, shadowOf(chooser).getResultIntent().getLongExtra(GroupChooser.GROIP_ID, -1));
    }

    private static void addGroup(GroupChooser chooser, String name, String account) {
        chooser.findViewById(R.id.adds_btn).performClick();
        // The add-group dialog is found by its fragment tag "addgroupdialog".
        AlertDialog dialog = (AlertDialog) dialog(chooser, "addgroupdialog");
        ((EditText) dialog.findViewById(R.id.new_account_name)).setText(name);
        Spinner accounts = dialog.findViewById(R.id.accounts);
        // The account is selected by matching its label; if no label matches, the spinner keeps
        // its default account.
        for (int i = 0; i < accounts.getCount(); i++) {
            if (account.equals(accounts.getItemAtPosition(i).toString())) {
                accounts.setSelection(i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run so the new group shows in the list before the caller asserts.
        idle();
    }
}
