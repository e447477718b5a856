package com.zalneren.callsautoresponder;

import android.content.Context;

import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.service.WriteLogService;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.HttpRequestHandler;
import com.zalneren.server.AppServer;
import com.zalneren.utils.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;
import java.util.concurrent.ExecutorService;

/**
 * The app keeps singletons in statics, which outlive a test's application: each test starts
 * after the background writers are done and with the singletons dropped.
 */
public class TestSupport {

    private static AppServer sServer;

    public static void reset() {
        setStatic(Log.class, "mContext", null);
        setStatic(Log.class, "_settings", null);
        drainWorkers();
        DbHandler db = (DbHandler) getStatic(DbHandler.class, "_instance");
        if (db != null) {
            db.closeDatabase();
        }
        setStatic(DbHandler.class, "_instance", null);
        setStatic(SettingsHandler.class, "_instance", null);
        setStatic(ContactsHandler.class, "_instance", null);
        setStatic(APNHelper.class, "_instance", null);
        setStatic(DynamicMenuService.class, "listeners", new ArrayList<Object>());
        IabHelper.setOwnedSkus();
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /**
     * Starts the server stand-in on a free port, serving a copy of stubs/server-files, and points
     * the app at it.
     */
    public static AppServer startServer(Context context) throws Exception {
        final Path from = Paths.get("stubs/server-files");
        final Path to = Files.createTempDirectory("server-files");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path next : (Iterable<Path>) files::iterator) {
                if (!next.equals(from)) {
                    Files.copy(next, to.resolve(from.relativize(next).toString()));
                }
            }
        }
        sServer = new AppServer(0, to.toFile());
        sServer.start();
        SettingsHandler.getInstance(context).saveInSettings(HttpRequestHandler.SERVER_BASE_URL, sServer.getBaseUrl(), true);
        return sServer;
    }

    /**
     * A file of the running server's folder, for a test to change what it serves.
     */
    public static File serverFile(String name) {
        return new File(sServer.getFolder(), name);
    }

    /**
     * Waits until the log and server writers have done what was queued so far.
     */
    public static void drainWorkers() {
        try {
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
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
