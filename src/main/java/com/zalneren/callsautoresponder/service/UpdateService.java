/*
 * IntentService that checks for a newer release on its worker thread: checkUpdate starts it,
 * onHandleIntent fetches the latest version text and compares it with the installed version
 * through isNewer. A notification that opens the store page is posted only when the server's
 * version is higher; a missing value or an unparsable version ends the check quietly.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;

import com.zalneren.callsautoresponder.utils.HttpRequestHandler;
import com.zalneren.callsautoresponder.utils.MarketHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

/**
 * Asks the server for the app's latest version; when it is newer than this one, a notification
 * tells the user and opens the store page.
 */
public class UpdateService extends IntentService {

    private static final String TAG = "UpdateService";
    /**
     * Fixed id, so a later notice replaces an earlier one.
     */
    private static final int NOTIFICATION_ID = 4000;

    public UpdateService() {
        super("UpdateService");
    }

    public static void checkUpdate(Context context) {
        if (Log.IS_LOG) Log.i(TAG, "checkUpdate");
        context.startService(new Intent(context, UpdateService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String latest = new HttpRequestHandler().sendGetRequest(HttpRequestHandler.getServerUrl(this, R.string.version_url));
        String current = CallsAutoresponderApplication.getVersion(this);
        if (Log.IS_LOG) Log.i(TAG, "onHandleIntent latest=" + latest + " current=" + current);
        // The server text is trimmed before it is compared and shown.
        if (latest == null || current == null || !isNewer(latest.trim(), current)) {
            return;
        }
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent of this kind take the newest market
        // intent.
        PendingIntent market = PendingIntent.getActivity(this, 0, new MarketHandler(this).getMarketIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping opens the store page and removes the notice.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.update_title))
                .setContentText(getString(R.string.update_text).replace("%s", latest.trim()))
                .setContentIntent(market)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Compares dotted version numbers part by part, e.g. "1.10" is newer than "1.9".
     */
    private static boolean isNewer(String latest, String current) {
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");
        try {
            // Missing parts count as 0: "2.1" against "2.1.0" is equal, so false; "1.10" against
            // "1.9" is 10 > 9, so true.
            for (int i = 0; i < Math.max(latestParts.length, currentParts.length); i++) {
                int latestPart = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                if (latestPart != currentPart) {
                    return latestPart > currentPart;
                }
            }
        } catch (NumberFormatException e) {
            if (Log.IS_LOG) Log.e(TAG, "isNewer bad version " + latest);
        }
        // Equal versions, or a non-numeric part such as "1.2b" reached before any difference, give
        // false.
        return false;
    }
}
