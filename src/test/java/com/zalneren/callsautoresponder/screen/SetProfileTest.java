/*
 * Drives the profiles screen in three ways: touch-and-click on row switches, a context menu faked
 * with a dynamic proxy, and the delete mode of the options menu. The first test switches a profile
 * on and off and checks that calls get a reply only while it runs. It then deletes one row by
 * context menu and two by delete mode, and makes the last profile the default. The second test
 * checks that a touch started on one row does not switch a different profile once that row view is
 * rebound.
 */
package com.zalneren.callsautoresponder.screen;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import static com.zalneren.callsautoresponder.Responders.*;
import static com.zalneren.callsautoresponder.screen.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetProfileTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void profilesAreSwitchedDeletedAndMadeDefault() throws Exception {
        // Four profiles, so deletes can take the list from 4 to 3 and then to 1.
        int drivingId = newProfile(1, "Driving now", "");
        int busyId = newProfile(1, "Busy", "");
        newProfile(1, "Later", "");
        newProfile(1, "Sleeping", "");
        SetProfile screen = start(SetProfile.class);
        ListView list = profiles(screen, 4);

        // Row 0 is Driving now; flipping its switch makes it the current responder.
        flip(list, 0);
        assertEquals(drivingId, StatusHandler.getCurrentRespProfileId(context()));
        call("5551234", false);
        assertEquals("5551234: Driving now", takeSent());
        // The list is looked up again before flipping the same switch, which turns the profile off
        // and leaves the current id at -1.
        flip(profiles(screen, 4), 0);
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(context()));
        call("5551234", false);
        assertNull(takeSent());

        // Row 1 is Busy, deleted through the context menu; the list is then awaited at 3 rows.
        contextItem(screen, list, 1, R.id.deleteProfile);
        assertNull(db().getProfilersTbl().getProfileById(busyId));
        list = profiles(screen, 3);

        // The first menu click enters delete mode, which makes each row's checkbox visible.
        ScreenDriver.clickMenu(screen, R.string.menu_delete);
        for (int i = 1; i < 3; i++) {
            // profiles is called on each pass so the row comes from the current adapter; rows 1
            // and 2 are checked and row 0 is kept.
            CheckBox box = ScreenDriver.row(profiles(screen, 3), i).findViewById(R.id.delete_id);
            assertEquals(View.VISIBLE, box.getVisibility());
            box.setChecked(true);
        }
        // The second click deletes the checked rows, leaving one.
        ScreenDriver.clickMenu(screen, R.string.menu_delete);
        list = profiles(screen, 1);

        // has_default_status is turned on before useAsDefault; the test then expects Driving now's
        // status as the default status id while the profile itself stays non-default.
        com.zalneren.callsautoresponder.data.SettingsHandler.getInstance(context())
                .saveInSettings("has_default_status", true, true);
        contextItem(screen, list, 0, R.id.useAsDefault);
        assertEquals(statusOf(drivingId), db().getProfilersTbl().getDefaultProfileStatusId());
        assertFalse(db().getProfilersTbl().getProfileById(drivingId).getIsDefault());
    }

    @Test
    public void aTouchThatTogglesNothingTurnsNoProfile() throws Exception {
        int drivingId = newProfile(1, "Driving now", "");
        newProfile(1, "Busy", "");
        SetProfile screen = start(SetProfile.class);
        flip(profiles(screen, 2), 0);
        assertEquals(drivingId, StatusHandler.getCurrentRespProfileId(context()));

        // a finger lands on the switch of the working profile and scrolls the list: its row is
        // bound again, now for the other profile
        ListView list = profiles(screen, 2);
        View row = ScreenDriver.row(list, 0);
        // Only ACTION_DOWN is sent, with no click; getView then rebinds the touched row for
        // position 1, and the current profile must still be Driving now.
        row.findViewById(R.id.switchbutton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.getAdapter().getView(1, row, list);
        ScreenDriver.idle();
        assertEquals(drivingId, StatusHandler.getCurrentRespProfileId(context()));
    }

    /** Flips a row's switch as a finger does. */
    private static void flip(ListView list, int position) {
        View button = ScreenDriver.row(list, position).findViewById(R.id.switchbutton);
        // A down event precedes the click, as with a real finger; the second test sends the down
        // alone to check that a touch by itself changes nothing.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.performClick();
        ScreenDriver.idle();
    }

    /** Chooses an item of a row's context menu. */
    private static void contextItem(SetProfile screen, ListView list, int position, final int itemId) {
        // The menu info carries the row view, its position and the adapter's item id, as a
        // long-press on that row would supply.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                ScreenDriver.row(list, position), position, list.getItemIdAtPosition(position));
        // The proxy answers getItemId with the chosen id and getMenuInfo with the row info, and
        // every other method with null; a method with a primitive return type would therefore
        // throw, so the fragment may call only these two.
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? (Object) itemId
                        : method.getName().equals("getMenuInfo") ? info : null);
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Only fragments with the user-visible hint get the item, so tabs that are not showing
            // do not act on it.
            if (fragment.getUserVisibleHint()) {
                fragment.onContextItemSelected(item);
            }
        }
        ScreenDriver.idle();
    }
}
