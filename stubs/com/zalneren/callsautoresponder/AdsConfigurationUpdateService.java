/*
 * Stand-in for the ads configuration download, which can't be had here: there is no ad
 * configuration to load, so it does nothing.
 */
package com.zalneren.callsautoresponder;

import android.content.Context;

public class AdsConfigurationUpdateService {

    public static void loadAdsConfiguration(Context context) {
    }
}
