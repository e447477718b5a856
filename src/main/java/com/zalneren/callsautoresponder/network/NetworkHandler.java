/*
 * Reports airplane mode from the global setting; a missing setting reads as 0, which means off.
 */
package com.zalneren.callsautoresponder.network;

import android.content.Context;
import android.provider.Settings;

public class NetworkHandler {

    public static boolean isAirplaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
