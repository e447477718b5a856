package com.zalneren.callsautoresponder;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;
import com.zalneren.utils.Log;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/**
 * The app keeps singletons in statics, which outlive a test's application: each test starts
 * after the background writers are done and with the singletons dropped.
 */
public class TestSupport {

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
