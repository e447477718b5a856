package com.zalneren.callsautoresponder.service;

import android.content.Context;

import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.KeywordUtils;
import com.zalneren.utils.Log;

import java.util.List;

/**
 * The app's purchase sync: turns on the settings of every feature the store reports owned, and
 * keeps the keyword plans in line with the owned keyword SKUs.
 */
public class IaBillingService {

	private static final String TAG = "IaBillingService";

	/**
	 * For each owned SKU, finds its billing menu item's feature and sets the settings keys that
	 * IaBillingTbl maps to it to true; then adds the owned keyword plans and drops the others. Runs
	 * off the UI thread.
	 */
	public static void checkIaBilling(Context context) {
		DbHandler dbHandler = DbHandler.getInstance(context);
		List<String> ownedSkus = new IabHelper(context).queryOwnedSkus();
		// A SKU with no menu feature sets no settings, but it still counts toward the keyword
		// plans below.
		for (String sku : ownedSkus) {
			String feature = dbHandler.getMenuTbl().getAppFeatureBySku(sku);
			if (Log.IS_LOG) Log.i(TAG, "checkIaBilling owned sku=" + sku + " feature=" + feature);
			if (feature != null) {
				setFeatureOwned(context, feature);
			}
		}
		KeywordUtils.refreshKeywordPlans(context, ownedSkus);
	}

	/**
	 * Sets the settings keys of a bought feature (e.g. "remove.ads") to true.
	 */
	public static void setFeatureOwned(Context context, String feature) {
		String[] keys = DbHandler.getInstance(context).getIaBillingTbl().getAppConstsByIaBilling(feature);
		// A feature with no mapped keys changes nothing.
		if (keys == null) {
			return;
		}
		SettingsHandler settings = SettingsHandler.getInstance(context);
		for (String key : keys) {
			if (Log.IS_LOG) Log.i(TAG, "setFeatureOwned feature=" + feature + " key=" + key);
			// Keys are trimmed before use. This only ever turns features on and never resets one.
			settings.saveInSettings(key.trim(), true, true);
		}
	}
}
