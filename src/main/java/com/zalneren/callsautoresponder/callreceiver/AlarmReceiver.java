/*
 * Routes the app's alarm and boot broadcasts to StatusHandler or SendSmsService. It also builds
 * and registers the profile alarms that later return here. Each profile has one start and one end
 * PendingIntent, told apart by action and by a request code built from the kind and the profile
 * id. setProfileAlarm and cancelProfileAlarms rebuild that same PendingIntent, so the system
 * matches it to the alarm already set.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalneren.callsautoresponder.response.SendSmsService;
import com.zalneren.utils.Log;

/**
 * Receives the app's alarms: the resend of waiting SMS, and the start and end of profiles. After a
 * reboot it re-arms the active profiles, whose alarms the system dropped.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	public static final String ACTION_START_RESEND_SMS = "com.zalneren.callsautoresponder.ACTION_START_RESEND_SMS";
	public static final String ACTION_START_PROFILE = "com.zalneren.callsautoresponder.ACTION_START_PROFILE";
	public static final String ACTION_END_PROFILE = "com.zalneren.callsautoresponder.ACTION_END_PROFILE";

	private static final String EXTRA_PROFILE_ID = "profile_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// -1 marks a broadcast that carries no profile id, such as the resend or boot broadcast;
		// the profile handlers receive it unchanged.
		int profileId = intent.getIntExtra(EXTRA_PROFILE_ID, -1);
		if (Log.IS_LOG) Log.i(TAG, "onReceive action=" + action + " profileId=" + profileId);

		if (ACTION_START_RESEND_SMS.equals(action)) {
			SendSmsService.sendSmsArr(context);
		} else if (ACTION_START_PROFILE.equals(action)) {
			StatusHandler.onStartAlarm(context, profileId);
		} else if (ACTION_END_PROFILE.equals(action)) {
			StatusHandler.onEndAlarm(context, profileId);
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// After a boot only the re-arming runs; rearmProfiles posts the work to the main
			// looper.
			StatusHandler.rearmProfiles(context);
		}
	}

	public static void registerExactAlarm(Context context, PendingIntent pendingIntent, long triggerAtMillis) {
		if (Log.IS_LOG) Log.i(TAG, "registerExactAlarm at " + new java.util.Date(triggerAtMillis));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}
		// On API 31 and later, exact alarms need the user's permission. Without it an inexact
		// while-idle alarm is set, which may fire late.
		if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
			am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		} else if (Build.VERSION.SDK_INT >= 23) {
			// From API 23 on, the AllowWhileIdle variant still fires while the device is in Doze.
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		} else {
			am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		}
	}

	/**
	 * Sets the start (isStart) or end alarm of a profile, replacing the one set before.
	 */
	static void setProfileAlarm(Context context, int profileId, boolean isStart, long triggerAtMillis) {
		// The same profile and kind always give an equal PendingIntent, so FLAG_UPDATE_CURRENT
		// replaces the earlier alarm instead of adding a second one.
		registerExactAlarm(context, getProfilePendingIntent(context, profileId, isStart), triggerAtMillis);
	}

	static void cancelProfileAlarms(Context context, int profileId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}
		// cancel only matches a PendingIntent equal to the one set, so both are rebuilt from the
		// same action, id and request code.
		am.cancel(getProfilePendingIntent(context, profileId, true));
		am.cancel(getProfilePendingIntent(context, profileId, false));
	}

	private static PendingIntent getProfilePendingIntent(Context context, int profileId, boolean isStart) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(isStart ? ACTION_START_PROFILE : ACTION_END_PROFILE);
		intent.putExtra(EXTRA_PROFILE_ID, profileId);
		// For profile 7 the codes are the hashes of "start_7" and "end_7", so the start and end
		// alarms of one profile do not overwrite each other.
		int requestCode = ((isStart ? "start_" : "end_") + profileId).hashCode();
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
