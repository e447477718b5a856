/*
 * Draws a home-screen widget that shows whether an auto-reply profile is active. When none is
 * active it shows a red bullet marked "x"; when one is active it shows a green bullet with the
 * reply counter. onUpdate reads both values from StatusHandler and builds one RemoteViews. It
 * applies that view to every placed instance of this provider, and a tap opens either the
 * profile-activation screen or the short status screen. Other code calls updateWidget after
 * changing that state, which sends the update broadcast that the system routes back into onUpdate.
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
import com.zalneren.callsautoresponder.screen.ShortStatus;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class CallsAutoresponderWidget extends AppWidgetProvider {
    private static final String TAG = "CallsAutoresponderWidget";
    protected static Context context;

    /**
     * Name of the View method that RemoteViews.setInt invokes reflectively, used here to swap the
     * bullet drawable behind the text.
     */
    private static final String METHOD_SET_BACKGROUND_RESOURCE = "setBackgroundResource";
    /**
     * Placeholder text drawn on the red bullet when no profile is active.
     */
    private static final String NO_TEXT = "x";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (Log.IS_LOG) {
            Log.i(TAG, "onEnabled");

        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (Log.IS_LOG) {
            Log.i(TAG, "onDisabled");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (Log.IS_LOG) {
            Log.i(TAG, "CallsAutoresponderWidget.onUpdate");
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        PendingIntent pendingIntent;
        // A current profile id of -1 marks the inactive state; any other id, for example 4, takes
        // the green branch.
        if (StatusHandler.getCurrentRespProfileId(context) == -1) {
            remoteViews.setInt(R.id.textView, METHOD_SET_BACKGROUND_RESOURCE, R.drawable.bullet_red);
            remoteViews.setTextViewText(R.id.textView, NO_TEXT);
            // The activation screen class is looked up through the application at run time rather
            // than fixed in this provider.
            Intent intent = new Intent(context, CallsAutoresponderApplication.getActivateProfileClass(context));
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        } else {

            remoteViews.setInt(R.id.textView, METHOD_SET_BACKGROUND_RESOURCE, R.drawable.bullet_green);

            // The counter is drawn as plain decimal text, so a count of 3 shows as "3".
            int respondCounter = StatusHandler.getRespondCounter(context);
            remoteViews.setTextViewText(R.id.textView,
                    String.valueOf(respondCounter));
            Intent intent = new Intent(context, ShortStatus.class);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        try {
            if (Log.IS_LOG) {
                Log.i(TAG, "appWidgetManager.updateAppWidget");
            }
            // The tap target is the image button, while the status itself is drawn on the text
            // view.
            remoteViews.setOnClickPendingIntent(R.id.imageButton, pendingIntent);
            ComponentName widget = new ComponentName(context, CallsAutoresponderWidget.class);
            // Ids are fetched again for this provider instead of using appWidgetIds, so every
            // instance gets the same views even when the callback named only some of them.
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
     * Builds an explicit ACTION_APPWIDGET_UPDATE broadcast aimed at this provider, carrying the
     * ids of all its placed widgets, which the system delivers to onUpdate.
     */
    public static void updateWidget(Context context) {
        if (Log.IS_LOG) {
            Log.i(TAG, "sent APPWIDGET_UPDATE Broadcast");
        }

        Intent intent = new Intent(context, CallsAutoresponderWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context, CallsAutoresponderWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }
}
