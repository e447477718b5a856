/*
 * Static helpers shared by the screen tests. Most of them idle the main looper for 100 ms before
 * or after acting, so that posted work and fragment transactions take effect. Lists are measured
 * and laid out at a fixed 480 by 1600 pixels so that their rows exist as child views to click or
 * read. group() and addMember() write through the application's content resolver under the ACCOUNT
 * and GOOGLE account that the tests also give their contacts.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponderlib.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the contacts screens as a user would: lays lists out to reach their rows, clicks menu
 * items of the toolbar, dialog items and buttons, and runs the service a screen started.
 */
class ScreenDriver {

    static final String ACCOUNT = "me@example.com";
    static final String GOOGLE = "com.google";

    static void idle() {
        // Moves the paused main looper's clock forward 100 ms and runs what is due; work posted
        // with a longer delay stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The row at the position, after laying the list out the way a screen would show it. */
    static View row(ListView list, int position) {
        // Lists in these tests are not laid out on their own, so the list is measured and laid out
        // before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Children are indexed from the first visible position; a row outside the 1600-pixel
        // height has no child view and the assertion fails.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    /** The texts of the rows' R.id.text views, top down. */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is reached through row(), so every row must fit in the laid-out height.
            texts.add(((TextView) row(list, i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    static void clickMenu(AppCompatActivity activity, int titleRes) {
        // Idles first so the toolbar menu is in place before it is searched.
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        String title = activity.getString(titleRes);
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            // Items are matched by title text; the first match is triggered as a tap and the
            // search stops there.
            if (title.contentEquals(item.getTitle())) {
                toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Clicks an item of a dialog built with setItems. */
    static void clickItem(Dialog dialog, int position) {
        assertTrue(dialog.isShowing());
        ListView items = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        // The position is passed as both position and id.
        items.performItemClick(row(items, position), position, position);
        idle();
    }

    static Dialog dialog(AppCompatActivity activity, String tag) {
        // Idles so pending fragment transactions are committed before the tag lookup.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return fragment.getDialog();
    }

    /** The id of the message dialog (BaseActivity.AlertDialogFragment) on the screen. */
    static int alertId(AppCompatActivity activity) {
        // Called for its idle and its check that the alert is present; the id comes from the
        // fragment's "id" argument.
        dialog(activity, "alertdialog");
        return activity.getSupportFragmentManager().findFragmentByTag("alertdialog").getArguments().getInt("id");
    }

    static String message(Dialog dialog) {
        // Reads the platform's standard message view of the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the work the screen handed to AddContactGroupIntentService, as the system would. */
    static void runService() {
        // Takes the oldest recorded service start, so each call handles one start, and runs it
        // synchronously through create, handleIntent and destroy.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no service started", intent);
        Robolectric.buildIntentService(AddContactGroupIntentService.class, intent).create().handleIntent().destroy();
        idle();
    }

    static long group(String title) {
        ContentValues values = new ContentValues();
        values.put(Groups.TITLE, title);
        values.put(Groups.ACCOUNT_NAME, ACCOUNT);
        values.put(Groups.ACCOUNT_TYPE, GOOGLE);
        // The new group's id is parsed from the Uri the insert returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Groups.CONTENT_URI, values));
    }

    static void addMember(long groupId, long rawContactId) {
        // A group membership data row links the raw contact to the group's row id.
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_ROW_ID, groupId);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
    }
}
