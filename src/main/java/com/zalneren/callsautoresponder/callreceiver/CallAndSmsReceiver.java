/*
 * Turns SMS and phone-state broadcasts into StatusHandler.smsAction and callAction calls.
 * Phone-state broadcasts arrive one at a time. The ringing number and whether the call went
 * off-hook are therefore saved in settings and read back when the line goes idle. An empty stored
 * number means no incoming call is being tracked, so outgoing calls produce no reply.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * Hands incoming SMS and ended incoming calls to StatusHandler. A call is answered when it ends,
 * so the reply knows whether the user picked it up; the ringing number is kept in settings
 * between the broadcasts.
 */
public class CallAndSmsReceiver extends BroadcastReceiver {

	private static final String TAG = "CallAndSmsReceiver";

	private static final String KEY_RINGING_NUMBER = "ringing_number";
	private static final String KEY_RINGING_ANSWERED = "ringing_answered";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Log.IS_LOG) Log.i(TAG, "onReceive action=" + action);

		if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
			SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			// The sender is taken from the first part, so an empty PDU set or a missing first part
			// ends here.
			if (messages == null || messages.length == 0 || messages[0] == null) {
				return;
			}
			StringBuilder text = new StringBuilder();
			// A long SMS arrives as several parts; their bodies are joined in order, and parts
			// without text are skipped.
			for (SmsMessage message : messages) {
				if (message != null && message.getMessageBody() != null) {
					text.append(message.getMessageBody());
				}
			}
			StatusHandler.smsAction(context, messages[0].getOriginatingAddress(), text.toString());
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			SettingsHandler settings = SettingsHandler.getInstance(context);
			// Read before the state branches, because the IDLE branch clears it.
			String ringingNumber = settings.getStringFromSettings(KEY_RINGING_NUMBER, "");
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				// Android 9+ sends RINGING twice, once without the number.
				if (!TextUtils.isEmpty(number)) {
					settings.saveInSettings(KEY_RINGING_NUMBER, number, true);
					settings.saveInSettings(KEY_RINGING_ANSWERED, false, true);
				}
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				// An outgoing call also goes off-hook, but with no ringing number stored it is not
				// marked answered.
				if (!TextUtils.isEmpty(ringingNumber)) {
					settings.saveInSettings(KEY_RINGING_ANSWERED, true, true);
				}
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				if (!TextUtils.isEmpty(ringingNumber)) {
					boolean answered = settings.getBooleanFromSettings(KEY_RINGING_ANSWERED, false);
					// Cleared before the reply, so a repeated IDLE broadcast finds an empty number
					// and does not answer the same call again.
					settings.saveInSettings(KEY_RINGING_NUMBER, "", true);
					settings.saveInSettings(KEY_RINGING_ANSWERED, false, true);
					// For example, RINGING with 555 then OFFHOOK then IDLE gives callAction(555,
					// true); RINGING then IDLE gives answered false.
					StatusHandler.callAction(context, ringingNumber, answered);
				}
			}
		}
	}
}
