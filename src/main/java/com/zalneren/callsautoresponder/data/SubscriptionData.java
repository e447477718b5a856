/*
 * Mutable record of one subscription, as SubscriptionHandler reads it: id, name, the offer text
 * appended to replies, comma-separated subscribe and unsubscribe keywords, and the reply sent to a
 * new subscriber.
 */
package com.zalneren.callsautoresponder.data;

public class SubscriptionData {

	private int _id;
	private String name;
	private String subscribe_offer;
	private String subscribe_keywords;
	private String unsubscribe_keywords;
	private String subscribe_replay;

	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubscribeOffer() {
		return subscribe_offer;
	}

	public void setSubscribeOffer(String subscribe_offer) {
		this.subscribe_offer = subscribe_offer;
	}

	public String getSubscribeKeywords() {
		return subscribe_keywords;
	}

	public void setSubscribeKeywords(String subscribe_keywords) {
		this.subscribe_keywords = subscribe_keywords;
	}

	public String getUnsubscribeKeywords() {
		return unsubscribe_keywords;
	}

	public void setUnsubscribeKeywords(String unsubscribe_keywords) {
		this.unsubscribe_keywords = unsubscribe_keywords;
	}

	public String getSubscribeReplay() {
		return subscribe_replay;
	}

	public void setSubscribeReplay(String subscribe_replay) {
		this.subscribe_replay = subscribe_replay;
	}

	/**
	 * Gives the name alone, which is null until setName is called.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Unset text fields appear as "null" in the result.
	 */
	public String descString() {
		return "Status _id :" + _id + " name:" + name + " subscribe_offer=" + subscribe_offer + " subscribe_keywords=" + subscribe_keywords
				+ " unsubscribe_keywords=" + unsubscribe_keywords + " subscribe_replay=" + subscribe_replay;
	}
}
