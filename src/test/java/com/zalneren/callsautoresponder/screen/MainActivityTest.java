/*
 * Tests MainActivity as the launcher starts it, using the Screens helpers start, next, latest and
 * positive and the context from Responders. On the first run the launch finishes at once and the
 * help tutorial opens; stepping through every page ends on a MainActivity that stays open, and a
 * second launch shows the dashboard directly. With the first run marked done, dashboard tiles open
 * a type chooser whose choice decides which screen opens and with which extra. tearDown calls
 * TestSupport.reset.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.zalneren.callsautoresponder.Responders.context;
import static com.zalneren.callsautoresponder.screen.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static Activity launch() {
        // Uses the package's own launch intent, so the start matches what the launcher sends.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return start(MainActivity.class, intent);
    }

    @Test
    public void firstStartShowsTheTutorialThenTheDashboard() throws Exception {
        // On a first run the launched activity finishes at once and hands over to the tutorial.
        assertTrue(launch().isFinishing());
        String[] pages = context().getResources().getStringArray(R.array.help_string_array);
        Activity help = next();
        assertEquals(pages[0], ((TextView) help.findViewById(R.id.help_text)).getText().toString());
        // The back button is hidden on the first page.
        assertEquals(View.GONE, help.findViewById(R.id.btn_back).getVisibility());
        // a device asks only for permissions that the manifest declares
        List<String> location = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // The tutorial's permission request includes location and audio, and the next check shows
        // the manifest declares both.
        assertTrue(Arrays.asList(shadowOf(help).getLastRequestedPermission().requestedPermissions).containsAll(location));
        assertTrue(Arrays.asList(context().getPackageManager().getPackageInfo(context().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(location));
        // Each page is a newly started activity, which next() returns; next then back returns to
        // page 1.
        help.findViewById(R.id.btn_next).performClick();
        help = next();
        assertEquals(pages[1], ((TextView) help.findViewById(R.id.help_text)).getText().toString());
        help.findViewById(R.id.btn_back).performClick();
        help = next();
        assertEquals(pages[0], ((TextView) help.findViewById(R.id.help_text)).getText().toString());
        // Presses next pages.length - 1 times to reach the last page; with 5 pages that is 4
        // presses.
        for (int i = 1; i < pages.length; i++) {
            help.findViewById(R.id.btn_next).performClick();
            help = next();
        }
        // Next on the last page finishes the tutorial and starts MainActivity.
        help.findViewById(R.id.btn_next).performClick();
        assertTrue(help.isFinishing());
        Activity first = next();
        assertTrue(first instanceof MainActivity);
        assertFalse(first.isFinishing());

        Activity second = launch();
        assertFalse(second.isFinishing());
        assertEquals(View.VISIBLE, second.findViewById(R.id.create_layout).getVisibility());
    }

    @Test
    public void dashboardTilesOpenTheScreensOfTheChosenType() {
        // Marks the first run as done, so the launch shows the dashboard instead of the tutorial.
        SettingsHandler.getInstance(context()).saveInSettings("first_run", false, true);
        Activity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.keyword_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.subscription_layout).getVisibility());

        // Type 1 on the create tile opens EditStatus with its keywords field shown.
        Activity keywordStatus = choose(main, R.id.create_layout, 1);
        assertTrue(keywordStatus instanceof EditStatus);
        assertEquals(View.VISIBLE, keywordStatus.findViewById(R.id.keywords).getVisibility());
        assertTrue(choose(main, R.id.set_time_layout, 1) instanceof SetKeywordResponderStatus);
        // Type 0 on the activate tile opens SetProfile carrying a status_type extra of 1.
        Activity profiles = choose(main, R.id.activate_layout, 0);
        assertTrue(profiles instanceof SetProfile);
        assertEquals(1, profiles.getIntent().getIntExtra("status_type", -1));

        main.findViewById(R.id.reports).performClick();
        assertTrue(next() instanceof SentList);
        main.findViewById(R.id.groups_management).performClick();
        assertTrue(next() instanceof GroupChooser);
    }

    /** Taps the tile, picks the type in the chooser and starts the screen it opens. */
    private static Activity choose(Activity main, int tile, int type) {
        main.findViewById(tile).performClick();
        Dialog dialog = latest();
        // The type is picked as a row of the dialog's list and then confirmed with the positive
        // button; next() returns the screen that starts.
        ListView types = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        types.performItemClick(ScreenDriver.row(types, type), type, type);
        positive(dialog);
        return next();
    }
}
