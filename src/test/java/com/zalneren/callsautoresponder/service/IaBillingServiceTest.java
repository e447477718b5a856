/*
 * Loads the menu through DynamicMenuService and checks how owned billing items reach settings.
 * With nothing owned, the "settings" preferences are left exactly as before. Once "sender" is
 * owned, the sender flag turns on while the ads-removed flag stays off. loadMenu starts the
 * service and runs it synchronously.
 */
package com.zalneren.callsautoresponder.service;

import android.app.Application;
import android.content.Context;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.UiConst;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IaBillingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void anOwnedFeatureSkuTurnsItsFlagOnAndNothingOwnedChangesNothing() throws Exception {
        TestSupport.startServer(app);
        // Copied into a HashMap so later writes cannot change the snapshot that the map equality
        // check compares against.
        Map<String, ?> before = new HashMap<String, Object>(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll());
        loadMenu();
        assertEquals(before, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll());

        // Must be set before the next run, which reads the owned items while loading.
        IabHelper.setOwnedSkus("sender");
        loadMenu();
        assertTrue(UiConst.getIsSender(app));
        assertFalse(UiConst.getIsAdsRemoved(app));
    }

    private void loadMenu() {
        DynamicMenuService.updateDynamicMenuData(app, null);
        Robolectric.buildIntentService(DynamicMenuService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }
}
