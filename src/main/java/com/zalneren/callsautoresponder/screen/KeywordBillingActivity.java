/*
 * Base screen that starts an in-app purchase for a keyword billing item and records the result.
 * runInAppBilling launches the purchase flow through the inherited mHelper. A
 * PurchaseFinishedListener that holds the requested item handles the outcome. Subclasses implement
 * refresh, which the listener posts to the UI thread once a purchase succeeds.
 */
package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.billing.IabResult;
import com.zalneren.callsautoresponder.billing.Purchase;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

public abstract class KeywordBillingActivity extends BaseActivity {
	private static final String TAG = "KeywordBillingActivity";
	
	public void runInAppBilling(KeywordBillingData billingData) {
		// A null item is logged and ignored, and no purchase is started.
		if (billingData == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "runInAppBilling billingData is NULL");
			}
			return;
		}
		
		if (Log.IS_LOG) {
	        Log.i(TAG, "Launching purchase: "+billingData.toString());
	    }
		
		// An exception while launching is only logged, and no dialog is shown from here.
		try {
			mHelper.launchPurchaseFlow(
					mActivity, 
					billingData.getGoogleSku(), 
			        10001, 
			        new PurchaseFinishedListener(billingData), 
			        "driving-free-payload");
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Error Launching purchase: "+e.getMessage());
			}
		}
	};

	protected class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

		KeywordBillingData _purchaseData;

		PurchaseFinishedListener(KeywordBillingData purchaseData) {
			if (Log.IS_LOG) {
				Log.i(TAG, "PurchaseFinishedListener purchaseData=" + purchaseData);
			}
			this._purchaseData = purchaseData;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			}

			// quit if the billing helper is gone
			if (mHelper == null) {
				return;
			}

			if (result.isFailure()) {
				if (Log.IS_LOG) {
					Log.i(TAG, "Error purchasing: " + result);
				}
				showFinishInAppBillingDialog(_purchaseData.getGoogleSku(), false);
				return;
			}

			String purchaseSku = purchase.getSku();
			if (Log.IS_LOG) {
				Log.i(TAG, "Purchase successful. Returned sku=" + purchaseSku + " Sended sku=" + _purchaseData.getGoogleSku());
			}

			// The subscription is stored only when the store returns the same SKU that was
			// requested; addSubscriptionIfNotExist is called with the item's billing id.
			if (purchaseSku.equals(_purchaseData.getGoogleSku())) {

				if (Log.IS_LOG) {
					Log.i(TAG, "Purchase " + _purchaseData.getGoogleSku() + " DONE.");
				}

				DbHandler.getInstance(_context).getKeywordSubscriptionsTbl().addSubscriptionIfNotExist(_purchaseData.getBillingId());
			}

			if ("keywordmarketingautoresponder.get.familar".equals(purchaseSku)) {
				DbHandler.getInstance(_context).getKeywordIaBillingTbl().setBillingActive(2, false);
			}

			// refresh is posted to the UI thread. The success dialog names the requested SKU and
			// appears even when the returned SKU differs from it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
			showFinishInAppBillingDialog(_purchaseData.getGoogleSku(), true);
		}
	};

	/**
	 * Called after each successful purchase so the subclass can redraw its data.
	 */
	protected abstract void refresh();
}
