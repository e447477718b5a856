/*
 * Logs the result code of each SMS delivery report; the switch has only a default branch, so
 * nothing else happens.
 */
package com.zalneren.callsautoresponder.response;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SmsDeliveredReceiver extends BroadcastReceiver {
    public static final String TAG = "SmsDeliveredReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        int result = getResultCode();
        Log.i(TAG, "onReceive result " + result);
        switch (result) {
            default:
                break;
        }
    }
}
