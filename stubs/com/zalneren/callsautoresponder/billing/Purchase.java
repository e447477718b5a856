/*
 * Stand-in for Google Play in-app billing, which can't be had here: a purchase, made only when a
 * test asks IabHelper for successful purchases.
 */
package com.zalneren.callsautoresponder.billing;

public class Purchase {

	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase sku=" + mSku;
	}
}
