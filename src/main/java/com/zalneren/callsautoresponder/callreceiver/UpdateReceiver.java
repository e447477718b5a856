/*
 * Arms and handles one-shot wake-up alarms for two update kinds. Type 1 refreshes the dynamic menu
 * data. Type 2 runs an update check and re-arms itself. Each type has its own request code, so the
 * two PendingIntents stay distinct and isAlarmSet can test them one at a time.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.service.UpdateService;
import com.zalneren.utils.Log;

public class UpdateReceiver extends BroadcastReceiver {

	private static final String TAG = "UpdateReceiver";

	
	@Override
    public void onReceive(Context context, Intent intent) {
		// A missing update_type reads as 0, which matches neither branch.
		int updateType = intent.getExtras().getInt("update_type");
		if (Log.IS_LOG) {
			Log.i(TAG, " Receive Update broadcast type " + updateType);
		}
		
		if (updateType == 1) {
			// update dynamic menu data
			DynamicMenuService.updateDynamicMenuData(context, null);
		} else if (updateType == 2) {
			UpdateService.checkUpdate(context);
			// 2419200000 ms is 28 days (28 × 86400000), so the check repeats every four weeks.
			UpdateReceiver.setUpdateAlarm(context, 2419200000L, 2);
		}
	}

	/**
	 * triggerAtMillis is a delay from now, not an absolute time.
	 */
	public static void setUpdateAlarm(Context ctxt, long triggerAtMillis, int type) {
    	Intent intent = new Intent(ctxt, UpdateReceiver.class);
    	intent.putExtra("update_type", type);
    	// FLAG_ONE_SHOT lets the PendingIntent fire once, after which it no longer exists for
    	// isAlarmSet to find.
    	PendingIntent sender = PendingIntent.getBroadcast(ctxt, getRqCode(type), intent, PendingIntent.FLAG_ONE_SHOT);
    	AlarmManager am = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
    	// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAtMillis, sender);
    	if (Log.IS_LOG) {
    		Log.i(TAG, "setUpdateAlarm for update type " + type + " in "+ triggerAtMillis + " millisec");
    	}
    }
    
    /**
     * At the app's start: arms the menu update (type 1, in a minute) and the update check (type 2,
     * in a day) unless their alarm is pending already.
     */
    public static void setFirstUpdateAlarms(Context ctxt) {
    	if (!isAlarmSet(ctxt, 1)) {
    		setUpdateAlarm(ctxt, DateUtils.MINUTE_IN_MILLIS, 1);
    	}
    	if (!isAlarmSet(ctxt, 2)) {
    		setUpdateAlarm(ctxt, DateUtils.DAY_IN_MILLIS, 2);
    	}
    }

    private static boolean isAlarmSet(Context ctxt, int type) {
    	Intent intent = new Intent(ctxt, UpdateReceiver.class);
    	// FLAG_NO_CREATE returns null when no matching PendingIntent exists; intent matching
    	// ignores extras, so this probe without update_type still finds the armed alarm.
    	return PendingIntent.getBroadcast(ctxt, getRqCode(type), intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private static int getRqCode(int type) {
    	// Types other than 1 and 2 get -1.
    	int rqCode = -1;
    	
    	switch (type) {
		case 1:
			rqCode = 3000;
			break;

		case 2:
			rqCode = 4000;
			break;
			
		default:
			break;
		}
    	
    	return rqCode;
    }
}
