/*
 * Handles WAP push broadcasts that carry MMS notifications. It parses the push bytes from the
 * "data" extra with a parser obtained from the application class and passes the sender's address
 * to StatusHandler.mmsAction. Other actions and MIME types are ignored.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class WapPushReceivedBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = WapPushReceivedBroadcastReceiver.class.getSimpleName();

	public final String WAP_PUSH_RECEIVED_ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED"; 

	@Override
	public void onReceive(Context context, Intent intent) {

		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive with intent = " + intent);
		}

		final String action = intent.getAction();

		if (!TextUtils.isEmpty(action) && WAP_PUSH_RECEIVED_ACTION.equals(action)) {
			String type = intent.getType();
			// Only MMS notification pushes are parsed; other WAP push types fall through
			// untouched.
			if ("application/vnd.wap.mms-message".equals(type)) {
				try {
					byte[] pushData = intent.getByteArrayExtra("data");
					PduParser parser = CallsAutoresponderApplication.getPduParser(pushData);
					GenericPdu pdu = parser.parse();
					// A PDU that fails to parse or has no sender triggers nothing.
					if (pdu != null) {
						final EncodedStringValue fromValue = pdu.getFrom();
						if (fromValue != null) {
							Log.i(TAG, "RECEIVED MMS from " + fromValue.getString());
							StatusHandler.mmsAction(context, fromValue.getString());
						}
					}

				} catch (Throwable e) {
					if (Log.IS_LOG) {
						Log.e(TAG, "onReceive error " + e.getMessage(), e);
					}
				}
			}
		}  
	}
}
