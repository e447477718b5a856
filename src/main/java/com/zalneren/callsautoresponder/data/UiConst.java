package com.zalneren.callsautoresponder.data;

import android.content.Context;

import com.zalneren.safedrivingsmsautoreplyfree.BuildConfig;

/**
 * This app's constants and feature flags. A feature that is sold (IaBillingTbl maps its purchase
 * to a settings key) is read from that key, so it stays off until bought; the other flags are
 * this app's configuration. Nothing here may log or touch DbHandler: Log and DbHandler read these
 * flags while they start.
 */
public class UiConst {

    public static final String NEW_LINE = "\n";

    /**
     * Built-in defaults; the settings keys read below can override them at run time.
     */
    public static final boolean SEND_SERVER_LOG = false;
    public static final boolean SEND_LOG_BY_WIFI = false;

    public static boolean getIsDebugInitValue() {
        return BuildConfig.DEBUG;
    }

    public static boolean getIsDebug(Context context) {
        // Always true in a debug build. In a release build it is true only while "send_server_log"
        // is set.
        return getIsDebugInitValue() || getSendServerLog(context);
    }

    public static boolean getSendServerLog(Context context) {
        return getSetting(context, "send_server_log", SEND_SERVER_LOG);
    }

    /**
     * The responder is on unless the setting turns it off; the sender is off unless the setting
     * turns it on.
     */
    public static boolean getIsResponder(Context context) {
        return getSetting(context, "is_responder", true);
    }

    public static boolean getIsSender(Context context) {
        return getSetting(context, "is_sender", false);
    }

    public static boolean getCanSetAlarm(Context context) {
        return getSetting(context, "can_set_alarm", false);
    }

    public static boolean getHasDefaultStatus(Context context) {
        return getSetting(context, "has_default_status", false);
    }

    public static boolean getIsAdsRemoved(Context context) {
        return getSetting(context, "remove_ads", false);
    }

    public static boolean getHasKeywords(Context context) {
        // These flags are fixed true here; the context is not read.
        return true;
    }

    public static boolean getHasSubscription(Context context) {
        return true;
    }

    public static boolean getCanAddDeleteStatuses(Context context) {
        return true;
    }

    public static boolean getShowLinks(Context context) {
        return true;
    }

    public static boolean getHasTags(Context context) {
        return true;
    }

    public static boolean hasImportExport(Context context) {
        return true;
    }

    public static boolean needShowHelpScreenOnStart(Context context) {
        return true;
    }

    /**
     * An app that is not the default SMS app can't write to the phone's message store.
     */
    public static boolean getSaveSmsInNative(Context context) {
        return false;
    }

    private static boolean getSetting(Context context, String key, boolean defValue) {
        // A null context gives the default without reading settings.
        return context == null ? defValue
                : SettingsHandler.getInstance(context).getBooleanFromSettings(key, defValue);
    }
}
