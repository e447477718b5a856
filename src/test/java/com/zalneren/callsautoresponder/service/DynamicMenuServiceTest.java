/*
 * Tests DynamicMenuService against a local server started by TestSupport.startServer, with the SIM
 * country set to "us". Each case calls a static entry point that starts the intent service.
 * runStartedService then builds it from the next started intent and runs handleIntent
 * synchronously. The listener records "action=result" strings, and openSideMenu reads back what
 * the service stored by opening About's side menu. Writing or deleting files in the server folder
 * changes the replies between runs.
 */
package com.zalneren.callsautoresponder.service;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DynamicMenuServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outcomes in the order the runs finish. Later calls pass a null listener and still add
     * entries, so the listener given first stays registered.
     */
    private final List<String> results = new ArrayList<String>();
    private final DynamicMenuService.DynamicServiceListener listener = new DynamicMenuService.DynamicServiceListener() {
        @Override
        public void onDynamicServiceFinished(String action, boolean result) {
            // Stored as "action=result", for example "load_menu=true".
            results.add(action + "=" + result);
        }
    };

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void theCountrysMenuFillsTheSideMenuElseTheGenericAndABadReplyKeepsItWithARetry() throws Exception {
        TestSupport.startServer(app);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        DynamicMenuService.updateDynamicMenuData(app, listener);
        runStartedService();

        Map<String, MenuData> menu = openSideMenu();
        // A single run reports a single success.
        assertEquals("[load_menu=true]", results.toString());
        assertTrue(menu.containsKey("About") && menu.containsKey("Bug report"));
        // The "Driving tips" row with its category and left image, and the two-item "Upgrade"
        // submenu, come from the country file. "Our website" is not in it.
        assertEquals("LINKS", menu.get("Driving tips").getCategory());
        assertNotNull(menu.get("Driving tips").get_leftImg());
        assertEquals(2, menu.get("Upgrade").getSubmenu().size());
        assertFalse(menu.containsKey("Our website"));

        // Replacing the country file with invalid text makes the next run report false. The menu
        // from the previous run stays.
        Files.write(TestSupport.serverFile("menu_us.json").toPath(), "oops".getBytes("UTF-8"));
        DynamicMenuService.updateDynamicMenuData(app, null);
        runStartedService();
        assertEquals("load_menu=false", results.get(1));
        assertTrue(openSideMenu().containsKey("Driving tips"));
        boolean retry = false;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Looks for a retry alarm with request code 3000 set to fire within one minute of
        // 86,400,000 ms (one day) from now.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            retry |= shadowOf(alarm.operation).getRequestCode() == 3000
                    && Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 86400000L) < 60000L;
        }
        assertTrue(retry);

        // With the country file gone, the service falls back to menu.json, whose menu has "Our
        // website".
        assertTrue(TestSupport.serverFile("menu_us.json").delete());
        DynamicMenuService.updateDynamicMenuData(app, null);
        runStartedService();
        assertTrue(openSideMenu().containsKey("Our website"));

        // No reply at all (no network) is a failure too, and the menu stays.
        assertTrue(TestSupport.serverFile("menu.json").delete());
        DynamicMenuService.updateDynamicMenuData(app, null);
        runStartedService();
        // The fourth outcome, after one success and two failures.
        assertEquals("load_menu=false", results.get(3));
        assertTrue(openSideMenu().containsKey("Our website"));
    }

    @Test
    public void theSimsNetworkCodeOfThreeOrTwoDigitsFindsItsCarriersApn() throws Exception {
        TestSupport.startServer(app);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        SettingsHandler settings = SettingsHandler.getInstance(app);
        // "310260" gives country code 310 and a three-digit network code 260. "31041" below gives
        // 310 and the two-digit code 41. Each selects a different carrier's MMSC.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "310260");
        DynamicMenuService.loadApnData(app, listener);
        runStartedService();
        assertEquals("http://mms.b.example/mms", settings.getStringFromSettings("apn_mmsc", ""));

        ShadowSystemProperties.override("gsm.sim.operator.numeric", "31041");
        DynamicMenuService.loadApnData(app, null);
        runStartedService();
        assertEquals("http://mmsc.a.example", settings.getStringFromSettings("apn_mmsc", ""));
        assertEquals("[load_apn=true, load_apn=true]", results.toString());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aServerIconTakesTheSizeOfTheMenusOwnIconsOnADenseScreen() throws Exception {
        // The xxhdpi qualifier is what makes a server icon's raw size differ from the bundled
        // icons' scaled size.
        TestSupport.startServer(app);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        DynamicMenuService.updateDynamicMenuData(app, null);
        runStartedService();

        About about = Robolectric.buildActivity(About.class).setup().get();
        shadowOf(about).clickMenuItem(R.id.side_menu);
        ExpandableListView list = (ExpandableListView) about.findViewById(R.id.side_menu_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Drawable icon = null;
        // Starts at group 1, as openSideMenu does, so group 0 is never read.
        for (int i = 1; i < adapter.getGroupCount(); i++) {
            TextView label = (TextView) adapter.getGroupView(i, true, null, list).findViewById(R.id.label);
            if ("Driving tips".equals(label.getText().toString())) {
                icon = label.getCompoundDrawables()[0];
            }
        }
        // The server icon must match the width the bundled menu icon decodes to at this density.
        // If no row is labelled "Driving tips", icon stays null and the test fails here.
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_menu_profiles).getWidth(),
                icon.getIntrinsicWidth());
    }

    private void runStartedService() {
        // getNextStartedService takes one started intent off the queue, so this is called once per
        // entry point call.
        Robolectric.buildIntentService(DynamicMenuService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    /**
     * The side menu's rows as a screen shows them, by their labels.
     */
    private static Map<String, MenuData> openSideMenu() {
        // Each call builds a new About screen, so it reflects what is stored now.
        About about = Robolectric.buildActivity(About.class).setup().get();
        shadowOf(about).clickMenuItem(R.id.side_menu);
        ExpandableListView list = (ExpandableListView) about.findViewById(R.id.side_menu_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Map<String, MenuData> rows = new LinkedHashMap<String, MenuData>();
        for (int i = 1; i < adapter.getGroupCount(); i++) {
            TextView label = (TextView) adapter.getGroupView(i, true, null, list).findViewById(R.id.label);
            // A LinkedHashMap keeps the rows in display order. A repeated label would keep only
            // its last row.
            rows.put(label.getText().toString(), (MenuData) adapter.getGroup(i));
        }
        return rows;
    }
}
