/*
 * Keeps Robolectric tests independent of the app's static state and runs the work the app hands to
 * the system. reset waits for queued work, closes the database, and drops the cached singletons
 * and fake purchase and invite data, so the next test builds them against its own application.
 * runStartedServices executes the services the code started, and nextAlarm reads the scheduled
 * alarms. startServer and serverFile run a local file server whose address is written into
 * settings. getStatic and setStatic are the reflection behind every private static this class
 * reads or writes.
 */
package com.zalneren.callsautoresponder;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.callreceiver.NotificationHandler;
import com.zalneren.callsautoresponder.callreceiver.RingerVolumeControl;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.callreceiver.TextToSpeachService;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.callreceiver.VibrationControl;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.invite.AppInvites;
import com.zalneren.callsautoresponder.response.CustomSmsUsageMonitor;
import com.zalneren.callsautoresponder.response.NativeSmsMonitor;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.service.WriteLogService;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.HttpRequestHandler;
import com.zalneren.server.AppServer;
import com.zalneren.utils.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app keeps singletons in statics, which outlive a test's application: each test starts
 * after the background writers are done and with the singletons dropped.
 */
public class TestSupport {

    /**
     * Holds the current test's server; reset stops and drops it, and serverFile needs it set.
     */
    private static AppServer sServer;

    public static void reset() {
        setStatic(Log.class, "mContext", null);
        setStatic(Log.class, "_settings", null);
        // Draining comes before closing the database because the screens' loaders read it on
        // AsyncTask threads.
        drainWorkers();
        DbHandler db = (DbHandler) getStatic(DbHandler.class, "_instance");
        if (db != null) {
            // The handle is closed before the singleton is dropped; dropping it alone would leave
            // the connection open.
            db.closeDatabase();
        }
        setStatic(DbHandler.class, "_instance", null);
        setStatic(SettingsHandler.class, "_instance", null);
        setStatic(ContactsHandler.class, "_instance", null);
        setStatic(StatusHandler.class, "_currentProfile", null);
        setStatic(NotificationHandler.class, "_instance", null);
        setStatic(RingerVolumeControl.class, "_instance", null);
        setStatic(VibrationControl.class, "_instance", null);
        setStatic(NativeSmsMonitor.class, "_instance", null);
        setStatic(CustomSmsUsageMonitor.class, "_instance", null);
        setStatic(SentList.class, "_activity", null);
        setStatic(SetProfile.class, "_activity", null);
        setStatic(APNHelper.class, "_instance", null);
        // listeners gets a new empty list rather than null.
        setStatic(DynamicMenuService.class, "listeners", new ArrayList<Object>());
        IabHelper.setOwnedSkus();
        // Stops the server started by startServer, if any, so it does not outlive the test.
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
        IabHelper.setPurchaseSucceeds(false);
        AppInvites.setSentInvitationIds(new String[0]);
        AppInvites.setReceivedInvitationId(null);
    }

    /**
     * Runs the services the code started, as the system would: an IntentService's onHandleIntent,
     * else onStartCommand. TextToSpeachService is only recorded.
     */
    public static void runStartedServices() {
        try {
            Intent intent;
            // The loop runs until the queue is empty, so services started by a running service are
            // run too, in start order.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // TextToSpeachService is left unexecuted; tests that need it build the service and
                // hand it the intent themselves.
                if (c == TextToSpeachService.class) {
                    continue;
                }
                Service service = Robolectric.buildService(c, intent).create().get();
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so it is called through reflection, in this
                    // thread rather than on IntentService's worker thread.
                    Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    m.setAccessible(true);
                    m.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            // Idling the main looper runs whatever the services posted to it.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the server stand-in on a free port, serving a copy of stubs/server-files, and points
     * the app at it.
     */
    public static AppServer startServer(Context context) throws Exception {
        final Path from = Paths.get("stubs/server-files");
        // Serving a temporary copy lets a test rewrite files through serverFile without touching
        // the stubs.
        final Path to = Files.createTempDirectory("server-files");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a folder before its contents, so each folder is copied, as an empty
            // one, before the files in it. The root itself is skipped because the temp folder
            // stands in for it.
            for (Path next : (Iterable<Path>) files::iterator) {
                if (!next.equals(from)) {
                    Files.copy(next, to.resolve(from.relativize(next).toString()));
                }
            }
        }
        // Port 0 lets the server take a free port, which getBaseUrl then reports.
        sServer = new AppServer(0, to.toFile());
        sServer.start();
        // Saving the base URL in settings points the app's HTTP requests at this server.
        SettingsHandler.getInstance(context).saveInSettings(HttpRequestHandler.SERVER_BASE_URL, sServer.getBaseUrl(), true);
        return sServer;
    }

    /**
     * A file of the running server's folder, for a test to change what it serves.
     */
    public static File serverFile(String name) {
        // Requires startServer in the same test, because reset sets sServer back to null.
        return new File(sServer.getFolder(), name);
    }

    /**
     * The next alarm the app set, leaving out the update checks armed at the app's start.
     */
    public static ShadowAlarmManager.ScheduledAlarm nextAlarm(Context context) {
        ShadowAlarmManager.ScheduledAlarm next = null;
        // Alarms are told apart by the component of their saved intent. The earliest trigger time
        // wins, and null means there is no alarm besides the update checks.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (!UpdateReceiver.class.getName().equals(intent.getComponent().getClassName())
                    && (next == null || alarm.getTriggerAtMs() < next.getTriggerAtMs())) {
                next = alarm;
            }
        }
        return next;
    }

    /**
     * Waits until the log and server writers have done what was queued so far.
     */
    public static void drainWorkers() {
        try {
            // Loaders of the screens read the database on the AsyncTask threads.
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Polls every 10 ms up to 500 times, about 5 s, then goes on even if the loaders are
            // still busy.
            for (int i = 0; i < 500 && (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()); i++) {
                Thread.sleep(10);
            }
            for (Class<?> c : new Class<?>[]{WriteLogService.class, ServerRequestService.class}) {
                ((ExecutorService) getStatic(c, "_worker")).submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object getStatic(Class<?> c, String name) {
        try {
            // getDeclaredField finds only fields declared on c itself, not inherited ones. Any
            // failure becomes a RuntimeException, so callers need no checked handling.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setStatic(Class<?> c, String name, Object value) {
        try {
            // Uses the same lookup as getStatic; a missing field, or a final static one, fails as
            // a RuntimeException.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
