/*
 * Stand-in for the AdMob ad provider, which can't be had here: only its name, the key under which
 * the app registers its unit ids.
 */
package com.zalneren.ad.provider;

public class AdMobProvider {

    public static String getProviderName() {
        return "admob";
    }
}
