/*
 * Starts the ad-supported build of the application. It marks the app as having ads and turns on
 * the log helper when debug mode is set. It then registers AdMob banner and interstitial unit ids
 * with the ad handler, unless ads were removed. Finally it asks the ads configuration service to
 * load its configuration.
 */
package com.zalneren.safedrivingsmsautoreplyfree;

import android.content.Context;

import com.zalneren.ad.AdHandler;
import com.zalneren.ad.provider.AdMobProvider;
import com.zalneren.callsautoresponder.AdsConfigurationUpdateService;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

import java.util.HashMap;

public class CallsAutoresponderFreeApplication extends CallsAutoresponderApplication {

    private final static String TAG = "CallsAutoresponderFreeApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        hasAds = true;

        Context context = getApplicationContext();

        // Log.init runs here only in debug mode, refreshing Log's context, tag prefix, settings
        // and debug switches from the application context.
        if (UiConst.getIsDebug(context)) {
            Log.init(context);
        }

        loadApplayAdConfig(context);

        AdsConfigurationUpdateService.loadAdsConfiguration(context);
    }

    private void loadApplayAdConfig(Context context) {
        Log.i(TAG, "Load applay ads configaration.");

        // Both unit ids come from string resources and are keyed by the AdMob provider name, one
        // map for banners and one for fullscreen ads.
        String adMobMediationId = context.getResources().getString(R.string.admob_mediation_unit_id);
        String adMobInterstatialId = context.getResources().getString(R.string.admob_mediation_interstatial_app_id);

        HashMap<String, String> bannerProvider = new HashMap<>();
        bannerProvider.put(AdMobProvider.getProviderName(), adMobMediationId);

        HashMap<String, String> fullscreenProvider = new HashMap<>();
        fullscreenProvider.put(AdMobProvider.getProviderName(), adMobInterstatialId);

        // When ads have been removed the maps are built but not saved, so this call gives the ad
        // handler no provider ids.
        if (!UiConst.getIsAdsRemoved(context)) {
            AdHandler.getInstance(context).saveProviderIdsCont(context, bannerProvider, fullscreenProvider);
        }
    }
}
