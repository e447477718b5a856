/*
 * Implements SmsMonitor with limits read from settings on every call, so a changed limit applies
 * to the next check.
 */
package com.zalneren.callsautoresponder.response;

import android.content.Context;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * The user's own sending limits, from settings: at most "sms_limit_count" SMS in
 * "sms_limit_period" ms, "sms_min_interval" ms between two SMS, and answers older than
 * "sms_responder_max_wait_time" ms cancelled.
 */
public class CustomSmsUsageMonitor implements SmsMonitor {

	private static final String TAG = "CustomSmsUsageMonitor";

	private static CustomSmsUsageMonitor _instance;

	private SettingsHandler _settings;

	private CustomSmsUsageMonitor(Context context) {
		_settings = SettingsHandler.getInstance(context);
	}

	public static synchronized CustomSmsUsageMonitor getInstance(Context context) {
		if (_instance == null) {
			_instance = new CustomSmsUsageMonitor(context);
		}
		return _instance;
	}

	@Override
	public int getSmsResponderMaxWaitTime() {
		// 0 when the key was never saved.
		return _settings.getIntFromSettings("sms_responder_max_wait_time", 0);
	}

	@Override
	public long getAllowWaitTime(Context context) {
		// Unset keys give 30 SMS per 1,800,000 ms. getWaitTime returns 0 when either value is 0 or
		// less. Otherwise, with 30 sends in the period and the 30th most recent due 25 minutes
		// ago, it returns 300,000 ms.
		int maxCount = _settings.getIntFromSettings("sms_limit_count", 30);
		long period = _settings.getLongFromSettings("sms_limit_period", 30 * 60 * 1000L);
		if (Log.IS_LOG) Log.i(TAG, "getAllowWaitTime maxCount=" + maxCount + " period=" + period);
		return NativeSmsMonitor.getWaitTime(context, maxCount, period, System.currentTimeMillis());
	}

	@Override
	public long getMinSmsSentInterval() {
		// 0 when the key was never saved.
		return _settings.getLongFromSettings("sms_min_interval", 0L);
	}
}
