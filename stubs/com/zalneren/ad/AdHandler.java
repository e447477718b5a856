/*
 * Stand-in for the ad service (banners and full-screen ads), which can't be had here: it shows no
 * ads.
 */
package com.zalneren.ad;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

public class AdHandler {

    private static AdHandler _instance;

    public static synchronized AdHandler getInstance(Context context) {
        if (_instance == null) {
            _instance = new AdHandler();
        }
        return _instance;
    }

    public void saveProviderIdsCont(Context context, HashMap<String, String> bannerIds,
                                    HashMap<String, String> fullScreenIds) {
    }

    public void showBanner(Activity activity) {
    }

    public boolean preloadedFullScreen(Activity activity) {
        return false;
    }

    public boolean showAdScreen(Activity activity) {
        return false;
    }

    public void destroy() {
    }
}
