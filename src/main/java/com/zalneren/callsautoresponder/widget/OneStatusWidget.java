/*
 * Draws a one-button widget that switches the default auto-reply profile on or off. onUpdate
 * compares the running profile id from StatusHandler with the default profile id from the
 * database. If the default profile is missing or has no status, it creates that profile first.
 * When the default profile is running, the button shows the off image and sends StatusHandler the
 * default-off action; otherwise it shows the on image and sends the default-on action.
 * updateWidget triggers the same redraw through an update broadcast to this provider.
 */
package com.zalneren.callsautoresponder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class OneStatusWidget extends AppWidgetProvider {
    private static final String TAG = "OneStatusWidget";
    protected static Context context;
    /**
     * View method that RemoteViews.setInt invokes reflectively to change the button image.
     */
    private static final String METHOD_SET_IMAGE_RESOURCE = "setImageResource";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (Log.IS_LOG) {
            Log.i(TAG, "OneStatusWidget.onEnabled");
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (Log.IS_LOG) {
            Log.i(TAG, "OneStatusWidget.onDisabled");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (Log.IS_LOG) {
            Log.i(TAG, "OneStatusWidget.onUpdate");
        }

        int currentProfileId = StatusHandler.getCurrentRespProfileId(context);

        DbHandler dbHandler = DbHandler.getInstance(context);
        int defaultProfileId = dbHandler.getProfilersTbl().getDefaultProfileId();
        Profile profile = dbHandler.getProfile(defaultProfileId, false);

        // A profile whose status is null is handled like a missing one, and in both cases
        // defaultProfileId becomes the id returned for the newly created profile.
        if (profile == null || profile.getStatus() == null) {
            // Create the default profile if it is missing.
            defaultProfileId = (int) DbHandler.initDefaultBusyProfile(context, dbHandler.getDb());
            if (Log.IS_LOG) {
                Log.i(TAG, "OneStatusWidget CREATE defaultProfileId=" + defaultProfileId);
            }
        }

        // The tap is delivered to StatusHandler as a service; the action set below decides whether
        // it starts or stops the default profile.
        Intent intent = new Intent(context, StatusHandler.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.on_off_widget_layout);

        // Only an exact match counts as running. With current 5 and default 5 the off button is
        // shown; with current -1 or any other profile the on button is shown, so a tap starts the
        // default profile.
        if (currentProfileId == defaultProfileId) {
            if (Log.IS_LOG) {
                Log.i(TAG, "default profile is working. Show off button and stop profile on the click.");
            }
            // Reverse button, to allow to switch off.
            remoteViews.setInt(R.id.imageButton, METHOD_SET_IMAGE_RESOURCE, R.drawable.app_off);
            intent.setAction(StatusHandler.ACTION_DEFAULT_OFF);
        } else {
            if (Log.IS_LOG) {
                Log.i(TAG, "default profile isn't working. Show on button and start profile on click.");
            }
            remoteViews.setInt(R.id.imageButton, METHOD_SET_IMAGE_RESOURCE, R.drawable.app_on);
            intent.setAction(StatusHandler.ACTION_DEFAULT_ON);
        }

        try {
            // FLAG_ONE_SHOT lets this pending intent be sent only once, and each onUpdate creates
            // and attaches a new one.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            remoteViews.setOnClickPendingIntent(R.id.imageButton, pendingIntent);

            ComponentName widget = new ComponentName(context, OneStatusWidget.class);
            // Every instance of this provider is updated, not only the ids passed into this
            // callback.
            appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(widget),
                    remoteViews);
        } catch (Exception e) {
            if (Log.IS_LOG) {
                Log.e(TAG, "Error widget update : " + e.getMessage());
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Sends an explicit update broadcast carrying all current ids of this provider, which the
     * system delivers back to onUpdate.
     */
    public static void updateWidget(Context context) {
        if (Log.IS_LOG) {
            Log.i(TAG, "sent APPWIDGET_UPDATE Broadcast to OneStatusWidget");
        }

        Intent intent = new Intent(context, OneStatusWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context, OneStatusWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }
}
