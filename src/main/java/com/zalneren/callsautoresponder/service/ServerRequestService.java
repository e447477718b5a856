/*
 * Builds a form body of type, an optional user, msg, app package and version, and posts it to the
 * configured server URL on one shared background thread. The URL and fields are gathered on the
 * caller's thread; only the POST runs on the worker, so requests go out one at a time in the order
 * they were queued.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;

import com.zalneren.callsautoresponder.utils.HttpRequestHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends reports (bug, feature) and log lines to the app's server as a form POST, off the calling
 * thread. It must not log through com.zalneren.utils.Log: every log line may come here.
 */
public class ServerRequestService {

    /**
     * One thread for all sends; nothing in this class shuts it down.
     */
    private static final ExecutorService _worker = Executors.newSingleThreadExecutor();

    public static void sendMessageToServer(Context context, String type, String message) {
        send(context, type, null, message);
    }

    public static void sendLogToServer(Context context, String userName, String message) {
        send(context, "log", userName, message);
    }

    private static void send(Context context, String type, String userName, String message) {
        final String url = HttpRequestHandler.getServerUrl(context, R.string.server_url);
        final List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("type", type));
        // Only log lines send a user; sendMessageToServer passes null.
        if (userName != null) {
            pairs.add(new BasicNameValuePair("user", userName));
        }
        pairs.add(new BasicNameValuePair("msg", message));
        pairs.add(new BasicNameValuePair("app", CallsAutoresponderApplication.getAppPackageName(context)));
        pairs.add(new BasicNameValuePair("version", CallsAutoresponderApplication.getVersion(context)));
        _worker.execute(new Runnable() {
            @Override
            public void run() {
                // The result of the POST is not used.
                new HttpRequestHandler().sendPostRequest(url, pairs, false);
            }
        });
    }
}
