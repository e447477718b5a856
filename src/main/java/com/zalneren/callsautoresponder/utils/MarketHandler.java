package com.zalneren.callsautoresponder.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalneren.utils.Log;

/**
 * Opens the app's page in the store.
 */
public class MarketHandler {

    private static final String TAG = "MarketHandler";

    private Context _context;

    public MarketHandler(Context context) {
        _context = context;
    }

    /**
     * The intent that shows the app's store page.
     */
    public Intent getMarketIntent() {
        // Only a store app handles the market scheme. With none installed, starting this intent
        // fails.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _context.getPackageName()));
        // A non-activity context has no task to start into, so FLAG_ACTIVITY_NEW_TASK is needed or
        // startActivity throws.
        if (!(_context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Throws (ActivityNotFoundException) when no store app is there to open it.
     */
    public void openMarket() {
        if (Log.IS_LOG) Log.i(TAG, "openMarket " + _context.getPackageName());
        _context.startActivity(getMarketIntent());
    }
}
