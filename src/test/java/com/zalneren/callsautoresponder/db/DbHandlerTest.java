/*
 * Checks that the first DbHandler.getInstance creates and seeds the database. The seed includes
 * statuses and their messages from string resources, a settings row under profile id -10, billing
 * constants, seven general subscription rows, keyword billing data and menu categories, and no
 * profiles. Two further tests cover the response list, which is kept per status, and menu updates,
 * which replace the stored items. count reads the number of rows in a table through a raw query.
 */
package com.zalneren.callsautoresponder.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void firstOpenCreatesAndSeedsEveryTable() {
        DbHandler db = DbHandler.getInstance(context);

        // Statuses are seeded in resource order, and the status at each index points to the
        // message text at the same index.
        String[] names = context.getResources().getStringArray(R.array.statuses);
        String[] messages = context.getResources().getStringArray(R.array.status_messages);
        ArrayList<Status> statuses = db.getStatusesTbl().getStatusData(1);
        assertEquals(names.length, statuses.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], statuses.get(i).getName());
            assertEquals(messages[i], db.getMessagesTbl().getMessageById(statuses.get(i).getMsgId()).getMessageText());
        }

        // A settings row exists under profile id -10 straight after creation.
        assertNotNull(db.getSettingsTbl().getData(-10));
        // The SKU "remove.ads" maps to the key "remove_ads", the same key UiConstTest commits.
        assertEquals("remove_ads", db.getIaBillingTbl().getAppConstsByIaBilling("remove.ads")[0]);
        // The seed puts exactly 7 rows in this table.
        assertEquals(7, count(db.getDb(), GeneralSubscriptionTbl.TABLE_NAME));
        assertNotNull(db.getKeywordIaBillingTbl().getKeywordBillingDataById(1));
        assertTrue(db.getKeywordIaBillingTbl().getKeywordSKUBillingDataList().size() > 0);
        assertEquals(context.getResources().getStringArray(R.array.menu_category).length,
                count(db.getDb(), MenuCategoryTbl.TABLE_NAME));
        // No profile exists until one is created.
        assertEquals(0, count(db.getDb(), ProfilersTbl.TABLE_NAME));
    }

    @Test
    public void responseListRemembersNumbersPerStatus() {
        ResponseListTbl responses = DbHandler.getInstance(context).getResponseListTbl();
        // The number is recorded for status 1 only, so status 2 reports false.
        responses.insertResponse("+15550001", 1);

        assertTrue(responses.isRespond("+15550001", 1));
        assertFalse(responses.isRespond("+15550001", 2));
        // Deleting by status clears that status's numbers.
        responses.deleteByStatus(1);
        assertFalse(responses.isRespond("+15550001", 1));
    }

    @Test
    public void menuUpdateReplacesTheServerItemsOnly() {
        MenuTbl menu = DbHandler.getInstance(context).getMenuTbl();
        ArrayList<com.zalneren.callsautoresponder.data.MenuData> items = new ArrayList<>();
        items.add(item("Old", 2, com.zalneren.callsautoresponder.data.MenuData.TYPE_MENU, null));
        // The first update stores "Old". The second update replaces it, so "Old" is absent from
        // what getMenuData returns.
        menu.updateMenuData(items, true);
        items.clear();
        items.add(item("Site", 2, com.zalneren.callsautoresponder.data.MenuData.TYPE_MENU, null));
        items.add(item("Upgrade", 3, com.zalneren.callsautoresponder.data.MenuData.TYPE_BILLING_MENU, "sku.one"));
        items.add(item("Upgrade", 3, com.zalneren.callsautoresponder.data.MenuData.TYPE_BILLING_MENU, "sku.two"));
        menu.updateMenuData(items, true);

        // Three entries come back. Index 1 is "Site" under category "LINKS" (id 2), and the two
        // "Upgrade" billing items with different SKUs are merged into one entry at index 2 with a
        // two-item submenu.
        com.zalneren.callsautoresponder.data.MenuData[] shown = menu.getMenuData();
        assertEquals(3, shown.length);
        assertEquals("Site", shown[1].getName());
        assertEquals("LINKS", shown[1].getCategory());
        assertEquals("Upgrade", shown[2].getName());
        assertEquals(2, shown[2].getSubmenu().size());
    }

    /**
     * Builds a visible menu item; the SKU may be null for plain menu items.
     */
    private static com.zalneren.callsautoresponder.data.MenuData item(String name, int category, int type, String sku) {
        com.zalneren.callsautoresponder.data.MenuData data = new com.zalneren.callsautoresponder.data.MenuData();
        data.setName(name);
        data.setCategoryId(category);
        data.set_type(type);
        data.setSku(sku);
        data.setVisible(true);
        return data;
    }

    private static int count(SQLiteDatabase db, String table) {
        // The table name is joined into the SQL text, so only the table constants are passed in.
        Cursor cursor = db.rawQuery("select count(*) from " + table, null);
        try {
            cursor.moveToFirst();
            // count(*) always returns exactly one row, so moveToFirst lands on it.
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
