/*
 * Holds one keyword billing option: a SKU string, a period, a count, price text, and flags for
 * whether it is active and whether it has been purchased.
 */
package com.zalneren.callsautoresponder.data;

public class KeywordBillingData {
	
	private int _billingId;
	private String googleSku;
	private int period;
	private int count;
	private String price;
	private boolean purshesed;
	private boolean active;
	
	/**
	 * Leaves every field at 0, null or false for the setters to fill.
	 */
	public KeywordBillingData() {
	}
	
	/**
	 * Purchase state is not a parameter, so purshesed stays false until setPurshesed runs.
	 */
	public KeywordBillingData(int id, String google_sku, int periodInt, int countInt, String priceStr,boolean isActive) {
		_billingId =id;
		googleSku = google_sku;
		period =periodInt;
		count = countInt;
		price = priceStr;
		active = isActive;
	}

	public int getBillingId() {
		return _billingId;
	}

	public void setBillingId(int _id) {
		this._billingId = _id;
	}
	
	public boolean isPurshesed() {
		return purshesed;
	}

	public void setPurshesed(boolean isPurshesed) {
		this.purshesed = isPurshesed;
	}

	public String getGoogleSku() {
		return googleSku;
	}
	public void setGoogleSku(String googleId) {
		this.googleSku = googleId;
	}
	public int getPeriod() {
		return period;
	}
	public void setPeriod(int groups) {
		this.period = groups;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * The price is kept as text exactly as given, with no numeric parsing here.
	 */
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public String toString() {
		// Lists every field, including both flags, whereas the getters expose them one at a time.
		return "KeywordBillingData : id="+_billingId+" googleId="+googleSku+" period="+period+" count="+count+" price="+price+" active="+active+" purshesed="+purshesed;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
