package com.zalneren.callsautoresponder.service;

import android.content.Context;

import com.zalneren.callsautoresponder.db.DbHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps every log line in the local logs table, off the calling thread. It must not log through
 * com.zalneren.utils.Log: that would feed itself. Opening the database logs too, which is why the
 * write is queued and never done on the caller's thread.
 */
public class WriteLogService {

    private static final String TAG = "WriteLogService";

    /**
     * One thread keeps lines in call order, and a flush runs after every line queued before it.
     */
    private static final ExecutorService _worker = Executors.newSingleThreadExecutor();

    public static void writeLog(final Context context, final String line) {
        // A null context silently drops the line.
        if (context == null) {
            return;
        }
        // The application context keeps a queued task from holding on to an Activity.
        final Context appContext = context.getApplicationContext();
        _worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DbHandler.getInstance(appContext).getLogsTbl().insertLog(line);
                } catch (Exception e) {
                    // This uses android.util.Log directly, for the reason given above.
                    android.util.Log.e(TAG, "insert log exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Writes the logged lines to the log file; LogsTbl tells the user how it went.
     */
    public static void flushLogToFile(final Context context) {
        final Context appContext = context.getApplicationContext();
        _worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DbHandler.getInstance(appContext).getLogsTbl().flashDbToFile();
                } catch (Exception e) {
                    android.util.Log.e(TAG, "flush log exception: " + e.getMessage());
                }
            }
        });
    }
}
