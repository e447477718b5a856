/*
 * Helpers shared by the screen tests. Each one starts a screen through Robolectric's full
 * lifecycle, or clicks a button that opens a dialog. It then fetches that dialog only after
 * pending main-looper work has run, fills it in and confirms it with the positive button.
 * Afterwards it idles again, so the screen's listeners have finished before the test checks
 * anything. profiles keeps idling and polling until the visible profiles tab's list shows the
 * exact row count asked for.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalneren.callsautoresponderlib.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the status screens: the pickers and dialogs they open, and the profiles list, whose
 * query runs on a worker thread.
 */
class Screens {

    /**
     * Builds the screen with a plain intent that names it, and runs create, start and resume
     * through setup, so its views exist when this returns.
     */
    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Same as the other start, but the caller's intent is used, so its extras reach the screen.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the next screen the app asked for. */
    static Activity next() {
        // Takes the next queued start intent from the application and removes it from the queue,
        // so repeated calls move on through the screens started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        try {
            // The component's class name is loaded and narrowed to an Activity, so an intent whose
            // target is not an Activity class fails here with a ClassCastException.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Dialog latest() {
        // Idling first makes sure a dialog opened by work posted to the main looper has been
        // shown; getLatestDialog returns only the most recently shown one.
        ScreenDriver.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The dialog must be an androidx AlertDialog or the cast throws; the idle after the click lets
     * the button's listener and any posted follow-up run.
     */
    static void positive(Dialog dialog) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle();
    }

    /** Types the name into the add/rename status dialog and saves. */
    static void enterName(Activity screen, int buttonId, String name) {
        screen.findViewById(buttonId).performClick();
        // latest idles before reading, so the dialog filled in is the one the click just opened.
        Dialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.new_status_name)).setText(name);
        positive(dialog);
    }

    static void pickTime(Activity screen, int buttonId, int hour, int minute) {
        screen.findViewById(buttonId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) latest();
        // The picker's fields are moved first; the positive button then hands these values to the
        // screen's time listener.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle();
    }

    static void pickDate(Activity screen, int buttonId, int year, int month, int day) {
        screen.findViewById(buttonId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) latest();
        // The month is zero-based as in DatePicker, so 2030, 0, 7 means the seventh of January.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenDriver.idle();
    }

    /** The list of the profiles tab shown, once it holds the count of rows. */
    static ListView profiles(SetProfile screen, int count) throws InterruptedException {
        ListView list = null;
        // Up to 150 rounds of idle plus a 20 ms sleep, roughly 3 seconds, before giving up with an
        // AssertionError.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                // Only a ProfileFragment that is user-visible and has a view is read; if several
                // match, the last one in the list wins.
                if (fragment instanceof ProfileFragment && fragment.getUserVisibleHint() && fragment.getView() != null) {
                    list = fragment.getView().findViewById(R.id.profiles_list);
                }
            }
            // An exact count is required, so a list still showing stale rows (for example 4 after
            // a delete down to 3) keeps the loop waiting.
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() == count) {
                return list;
            }
            // The sleep gives work off the main thread time to post its result before the next
            // idle delivers it.
            Thread.sleep(20);
        }
        throw new AssertionError("profiles list has not " + count + " rows");
    }
}
