/*
 * On a fresh settings store, UiConst reports the responder as on and the sender, alarm and
 * ad-removal features as off. Committing "is_sender" and "remove_ads" through SettingsHandler
 * switches on exactly those two features and leaves the alarm feature off.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;


import com.zalneren.callsautoresponder.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UiConstTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void soldFeaturesStayOffUntilTheirKeyIsSet() {
        assertTrue(UiConst.getIsResponder(context));
        assertFalse(UiConst.getIsSender(context));
        assertFalse(UiConst.getCanSetAlarm(context));
        assertFalse(UiConst.getIsAdsRemoved(context));

        SettingsHandler settings = SettingsHandler.getInstance(context);
        // Saved with commit true, so the UiConst getters below see the values.
        settings.saveInSettings("is_sender", true, true);
        settings.saveInSettings("remove_ads", true, true);

        assertTrue(UiConst.getIsSender(context));
        assertTrue(UiConst.getIsAdsRemoved(context));
        // No alarm key was saved, so getCanSetAlarm still returns false.
        assertFalse(UiConst.getCanSetAlarm(context));
    }
}
