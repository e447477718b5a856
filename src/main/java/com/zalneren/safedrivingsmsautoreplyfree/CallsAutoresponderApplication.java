package com.zalneren.safedrivingsmsautoreplyfree;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.mms.pdu.PduParser;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.EditStatus;
import com.zalneren.callsautoresponder.screen.EditSubscriptionMsgStatus;
import com.zalneren.callsautoresponder.screen.RunStatusWithAdsActivity;
import com.zalneren.callsautoresponder.screen.SetKeywordResponderStatus;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.screen.SetProfileActivity;
import com.zalneren.callsautoresponder.screen.SetResponderStatus;
import com.zalneren.callsautoresponder.screen.SetSenderStatus;
import com.zalneren.callsautoresponder.screen.SetSubscriptionMessage;
import com.zalneren.utils.Log;

import java.util.List;
import java.util.Locale;

/**
 * Base application: keeps the application context for the code that has none, and answers the
 * app-wide questions (version, country, which status types the app has).
 */
public class CallsAutoresponderApplication extends Application {

    private static final String TAG = "CallsAutoresponderApplication";

    /**
     * Set in onCreate. Until then the static getters below return null.
     */
    private static CallsAutoresponderApplication _application;

    protected boolean hasAds = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the calls below, so getContext() already answers while they run.
        _application = this;
        Log.init(this);
        StatusHandler.rearmProfiles(this);
        UpdateReceiver.setFirstUpdateAlarms(this);
    }

    public boolean hasAds() {
        return hasAds;
    }

    public static Context getContext() {
        // The application context, which outlives any screen.
        return _application == null ? null : _application.getApplicationContext();
    }

    public static CallsAutoresponderApplication getApplication() {
        return _application;
    }

    public static String getAppPackageName(Context context) {
        return context == null ? null : context.getPackageName();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static SettingsHandler getSettingsHandler(Context context) {
        return context == null ? null : SettingsHandler.getInstance(context);
    }

    /**
     * The SIM's country (else the network's), as an ISO code; null when unknown.
     */
    public static String getCountry(Context context) {
        // Unlike the getters above, context must not be null here.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        String country = tm.getSimCountryIso();
        // The SIM country is empty when there is no SIM, so the network's country is used instead.
        if (TextUtils.isEmpty(country)) {
            country = tm.getNetworkCountryIso();
        }
        return TextUtils.isEmpty(country) ? null : country;
    }

    /**
     * The lower-case ISO code of the country where the device was last located, else of its SIM;
     * null when both are unknown.
     */
    public String getLocationCountry() {
        String country = null;
        // getLastKnownLocation throws SecurityException without the permission. Geocoder.isPresent
        // is false when the device has no geocoding backend.
        if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && Geocoder.isPresent()) {
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // Only the network provider is read. A null location (never located) falls back to
                // the SIM country.
                Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    // getFromLocation may do network I/O and throw. Any exception leaves country
                    // null, so the SIM country is used.
                    List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        country = addresses.get(0).getCountryCode();
                    }
                }
            } catch (Exception e) {
                if (Log.IS_LOG) Log.e(TAG, "getLocationCountry exception: " + e.getMessage());
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = getCountry(this);
        }
        // Locale.US keeps case mapping independent of the device language, for example Turkish
        // dotless i.
        return country == null ? null : country.toLowerCase(Locale.US);
    }

    /**
     * The number in international form for the SIM's country, or the number as typed when it
     * can't be formatted.
     */
    public static String geIntarnationalFormattedPhoneNumber(String number) {
        // A null or empty number comes back unchanged.
        if (TextUtils.isEmpty(number) || getContext() == null) {
            return number;
        }
        String country = getCountry(getContext());
        String formatted = country == null ? null
                : PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase(Locale.US));
        return formatted == null ? number : formatted;
    }

    public static boolean isOneStatusTypeApp(Context context) {
        int types = 0;
        if (UiConst.getIsResponder(context)) types++;
        if (UiConst.getIsSender(context)) types++;
        if (UiConst.getHasKeywords(context)) types++;
        if (UiConst.getHasSubscription(context)) types++;
        // Exactly one. Zero types or several types both give false.
        return types == 1;
    }

    /**
     * The status type of a one-type app: 1 responder, 2 sender, 3 keyword, 4 subscription.
     */
    public static int getOneType(Context context) {
        if (UiConst.getIsResponder(context)) return 1;
        if (UiConst.getIsSender(context)) return 2;
        if (UiConst.getHasKeywords(context)) return 3;
        return 4;
    }

    /**
     * A debug aid: logs the installed packages and their versions.
     */
    public static void checkInstalledApps(Context context) {
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (Log.IS_LOG) Log.i(TAG, "installed " + info.packageName + " " + info.versionName);
        }
    }

    /**
     * The screen that creates and edits the statuses of a type; null for an unknown type.
     */
    public static Class getEditStatusClass(int type) {
        // Responder, sender and keyword statuses share one edit screen.
        switch (type) {
            case 1:
            case 2:
            case 3:
                return EditStatus.class;
            case 4:
                return EditSubscriptionMsgStatus.class;
            default:
                return null;
        }
    }

    /**
     * The screen that sets the time of a status of the type; null for an unknown type.
     */
    public static Class getSetStatusTimeClass(Context context, int type) {
        switch (type) {
            case 1:
                // Only the responder type has an ads variant of its screen.
                return showsAds(context) ? RunStatusWithAdsActivity.class : SetResponderStatus.class;
            case 2:
                return SetSenderStatus.class;
            case 3:
                return SetKeywordResponderStatus.class;
            case 4:
                return SetSubscriptionMessage.class;
            default:
                return null;
        }
    }

    /**
     * The profiles list, where statuses are switched on and off.
     */
    public static Class getActivateProfileClass(Context context) {
        return showsAds(context) ? SetProfileActivity.class : SetProfile.class;
    }

    private static boolean showsAds(Context context) {
        // False before onCreate. hasAds starts false, so ads show only once it is set true and the
        // user hasn't removed them.
        return _application != null && _application.hasAds() && !UiConst.getIsAdsRemoved(context);
    }

    /**
     * Starts the launcher screen, which shows the dashboard or sends the user on.
     */
    public static void openFirstAppScreen(Context context) {
        // Null when the package has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            if (Log.IS_LOG) Log.e(TAG, "openFirstAppScreen: no launcher activity");
            return;
        }
        // If the launcher screen is already in the task, the screens above it are finished instead
        // of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startScreen(context, intent);
    }

    /**
     * Starts the profiles list; fromOutside (a widget or the short status) clears the screens
     * above an open one.
     */
    public static void openProfilesListScreen(Context context, boolean fromOutside) {
        Intent intent = new Intent(context, getActivateProfileClass(context));
        if (fromOutside) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startScreen(context, intent);
    }

    private static void startScreen(Context context, Intent intent) {
        // Starting from a non-activity context needs a new task, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static PduParser getPduParser(byte[] data) {
        return new PduParser(data, true);
    }
}
