package com.zalneren.callsautoresponder.response;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.utils.Log;

/**
 * Keeps the app under Android's own outgoing SMS limit (by default 30 SMS in 30 minutes), counted
 * from the rows of the sending table that went to the radio.
 */
public class NativeSmsMonitor implements SmsMonitor {

	private static final String TAG = "NativeSmsMonitor";

	private static final int DEFAULT_SMS_MAX_COUNT = 30;
	/**
	 * 1,800,000 ms. The L suffix makes the product a long.
	 */
	private static final long DEFAULT_SMS_CHECK_PERIOD = 30 * 60 * 1000L;

	private static NativeSmsMonitor _instance;

	private NativeSmsMonitor() {
	}

	public static synchronized NativeSmsMonitor getInstance() {
		if (_instance == null) {
			_instance = new NativeSmsMonitor();
		}
		return _instance;
	}

	@Override
	public int getSmsResponderMaxWaitTime() {
		return 0;
	}

	@Override
	public long getAllowWaitTime(Context context) {
		// These keys are read from Settings.Global; when they are missing, the defaults above
		// apply.
		int maxCount = Settings.Global.getInt(context.getContentResolver(), "sms_outgoing_check_max_count", DEFAULT_SMS_MAX_COUNT);
		long period = Settings.Global.getLong(context.getContentResolver(), "sms_outgoing_check_interval_ms", DEFAULT_SMS_CHECK_PERIOD);
		return getWaitTime(context, maxCount, period, System.currentTimeMillis());
	}

	@Override
	public long getMinSmsSentInterval() {
		return 0;
	}

	/**
	 * Milliseconds until one more SMS may go without passing maxCount sent in any period: 0 while
	 * fewer than maxCount rows were sent (status 2) or are sending (status 5) within the period,
	 * else the time until the oldest of the last maxCount leaves the period.
	 */
	static long getWaitTime(Context context, int maxCount, long period, long now) {
		// A limit of 0 or less means never wait.
		if (maxCount <= 0 || period <= 0) {
			return 0;
		}
		long result = 0;
		Cursor cursor = null;
		try {
			// Goes through DbHandler, so this must not run while DbHandler is being constructed.
			cursor = DbHandler.getInstance(context).getDb().query(SendingMessagesTbl.TABLE_NAME,
					new String[] {SendingMessagesTbl.COLUMN_DUE_TIME},
					SendingMessagesTbl.COLUMN_STATUS + " IN (2,5) AND " + SendingMessagesTbl.COLUMN_DUE_TIME + ">?",
					new String[] {String.valueOf(now - period)}, null, null,
					SendingMessagesTbl.COLUMN_DUE_TIME + " desc", String.valueOf(maxCount));
			// Newest first, limited to maxCount, so the last row is the oldest of the newest
			// maxCount. Example: maxCount 30, period 1,800,000, now 10,000,000, oldest due
			// 8,500,000 gives a wait of 8,500,000 + 1,800,000 − 10,000,000 = 300,000 ms.
			if (cursor != null && cursor.getCount() >= maxCount && cursor.moveToLast()) {
				result = Math.max(0, cursor.getLong(0) + period - now);
			}
		} catch (Exception e) {
			// On error the result stays 0, so sending is not delayed.
			if (Log.IS_LOG) Log.e(TAG, "getWaitTime exception : " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (Log.IS_LOG) Log.i(TAG, "getWaitTime maxCount=" + maxCount + " period=" + period + " wait=" + result);
		return result;
	}
}
