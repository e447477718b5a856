/*
 * Stand-in for Google Play in-app billing, which can't be had here: billing is unavailable, so
 * setup and every purchase fail and nothing is owned (a test may say otherwise).
 */
package com.zalneren.callsautoresponder.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static boolean sPurchaseSucceeds = false;
	private static List<String> sOwnedSkus = new ArrayList<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context) {
	}

	/**
	 * For tests only: true makes setup and purchases succeed, the purchase being for the SKU asked.
	 */
	public static void setPurchaseSucceeds(boolean succeeds) {
		sPurchaseSucceeds = succeeds;
	}

	/**
	 * For tests only: the SKUs that queryOwnedSkus reports owned.
	 */
	public static void setOwnedSkus(String... skus) {
		sOwnedSkus = new ArrayList<String>(Arrays.asList(skus));
	}

	/**
	 * The SKUs of the user's purchases: none, unless a test set them.
	 */
	public List<String> queryOwnedSkus() {
		return new ArrayList<String>(sOwnedSkus);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(sPurchaseSucceeds ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"));
	}

	/**
	 * This calls the listener at once, unlike the Google Play helper, which reports the result
	 * later through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (sPurchaseSucceeds) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
