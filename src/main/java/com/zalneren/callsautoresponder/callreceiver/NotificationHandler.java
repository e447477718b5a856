/*
 * Shows and cancels the app's two notifications through one process-wide instance. The status
 * notification is ongoing and carries the reply counter; the sender notification can be swiped
 * away. Each has a fixed id, so showing it again replaces the earlier one and cancelling by id
 * removes it. Tapping either one opens the app's launch activity.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * The notifications of a running status and of a sender run.
 */
public class NotificationHandler {

	private static final String TAG = "NotificationHandler";

	private static final int STATUS_NOTIFICATION_ID = 1;
	private static final int SENDER_NOTIFICATION_ID = 2;

	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one instance.
	 */
	private static NotificationHandler _instance;

	private Context _context;
	private NotificationManager _notificationManager;

	private NotificationHandler(Context context) {
		// The application context is kept, because the instance outlives the context of whoever
		// created it.
		_context = context.getApplicationContext();
		_notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static synchronized NotificationHandler getInstance(Context context) {
		if (_instance == null) {
			_instance = new NotificationHandler(context);
		}
		return _instance;
	}

	public void showSenderNotification(String statusName) {
		if (Log.IS_LOG) Log.i(TAG, "showSenderNotification " + statusName);
		show(SENDER_NOTIFICATION_ID, _context.getString(R.string.sender_notification_title, statusName), false);
	}

	void cancelSenderNotification() {
		_notificationManager.cancel(SENDER_NOTIFICATION_ID);
	}

	void showStatusNotification(String statusName, int counter) {
		if (Log.IS_LOG) Log.i(TAG, "showStatusNotification " + statusName + " counter=" + counter);
		show(STATUS_NOTIFICATION_ID, _context.getString(R.string.status_notification_title, statusName)
				+ " " + _context.getString(R.string.status_notification_count, counter), true);
	}

	void cancelStatusNotification() {
		_notificationManager.cancel(STATUS_NOTIFICATION_ID);
	}

	private void show(int id, String text, boolean ongoing) {
		Intent intent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
		if (intent == null) {
			// The package may have no launch activity; an empty Intent is used then.
			intent = new Intent();
		}
		// The notification id doubles as the request code, so the two notifications keep separate
		// PendingIntents. FLAG_UPDATE_CURRENT refreshes the intent of an existing one.
		PendingIntent contentIntent = PendingIntent.getActivity(_context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Passing ongoing = true, as the status notification does, keeps the user from swiping it
		// away.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(_context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(_context.getString(R.string.app_label))
				.setContentText(text)
				.setOngoing(ongoing)
				.setContentIntent(contentIntent);
		_notificationManager.notify(id, builder.build());
	}
}
