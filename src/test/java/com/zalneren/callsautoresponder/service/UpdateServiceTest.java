/*
 * Sends UpdateReceiver an update_type 2 intent and runs the UpdateService it starts, against the
 * local server's version.txt. With the file as first served, no notification appears. After the
 * file says 1.1, exactly one notification names that version, and tapping it opens the app's store
 * listing.
 */
package com.zalneren.callsautoresponder.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.TestSupport;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void aNewerVersionOnTheServerIsReportedAndTheSameIsNot() throws Exception {
        TestSupport.startServer(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receiveUpdateAlarm();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // A trailing newline is included, so the version must be read without it to match "1.1".
        Files.write(TestSupport.serverFile("version.txt").toPath(), "1.1\n".getBytes("UTF-8"));
        receiveUpdateAlarm();
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        assertTrue(shadowOf(notifications.get(0)).getContentText().toString().contains("1.1"));
        // The notification's PendingIntent keeps the intent it was made from, which shows what a
        // tap would start.
        Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), tap.getDataString());
    }

    private void receiveUpdateAlarm() {
        // Calls onReceive directly with update_type 2. The next started service is then the
        // UpdateService intent that runs below.
        new UpdateReceiver().onReceive(app, new Intent(app, UpdateReceiver.class).putExtra("update_type", 2));
        Robolectric.buildIntentService(UpdateService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }
}
