/*
 * Adds subscription texts to outgoing replies and handles subscribe and unsubscribe keywords that
 * arrive by SMS. insertSubscription appends, in a fixed order, the status's subscription offer,
 * legal text, privacy-policy message with link, and signature, each on a new line and only when
 * its flag is set and its text is non-empty. checkSubscribeKeywords matches an incoming text
 * against subscription keywords and records the sender as subscribed or unsubscribed. A subscribe
 * also queues the subscription's reply through a profile whose status uses that subscription.
 * Nothing is done while UiConst.getHasSubscription is false.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.callreceiver.ResponseHadler;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class SubscriptionHandler {

	private static final String TAG = "SubscriptionHandler";
	
	/**
	 * Returns mgs unchanged when subscriptions are off. Otherwise the general texts stored under
	 * GENERAL_STATUS_ID are read once and shared by the legal, privacy-policy and signature parts.
	 * Example: with only addSignature set and a stored signature "Thanks", "Busy" becomes "Busy",
	 * NEW_LINE, "Thanks".
	 */
	public static String insertSubscription(Context context, Status status, String mgs) {

		if (UiConst.getHasSubscription(context)) {

			StringBuilder buf = new StringBuilder(mgs);

			DbHandler dbHandler = DbHandler.getInstance(context);
			ArrayList<GeneralSubscriptionData> dataList = dbHandler.getGeneralSubscriptionTbl().getSubscriptions(GeneralSubscriptionData.GENERAL_STATUS_ID);
			// A null result becomes an empty list, so the lookups below are never passed null.
			if (dataList == null) {
				dataList = new ArrayList<GeneralSubscriptionData>();
			}

			// With keywords off nothing is appended, and mgs comes back from the buffer with the
			// same text.
			if (UiConst.getHasKeywords(context)) {
				if (status.isSendOptIn()) {
					int subscriptionId = status.getSubscrId();
					// A deleted subscription adds no offer.
					SubscriptionData subscription = dbHandler.getSubscriptionsTbl().getSubscriptionById(subscriptionId);

					if (subscription != null && !TextUtils.isEmpty(subscription.getSubscribeOffer())) {
						buf.append(UiConst.NEW_LINE);
						buf.append(subscription.getSubscribeOffer());
					}
				}
				if (status.isAddLegalText()) {
					String legalText = GeneralSubscriptionData.getMessageByType(dataList, GeneralSubscriptionData.TYPE_LEGAL_TEXT);
					if (!TextUtils.isEmpty(legalText)) {
						buf.append(UiConst.NEW_LINE);
						buf.append(legalText);
					}
				}
				if (status.isAddProvacyPolicy()) {
					String provacyPolicyMgs = GeneralSubscriptionData.getMessageByType(dataList, GeneralSubscriptionData.TYPE_PP_LINK);
					String provacyPolicyLink = GeneralSubscriptionData.getKeywordByType(dataList, GeneralSubscriptionData.TYPE_PP_LINK);

					// Both the message and the link are required; if either is empty the whole
					// privacy-policy line is dropped. The two are joined by a single space.
					if (!TextUtils.isEmpty(provacyPolicyMgs) && !TextUtils.isEmpty(provacyPolicyLink)) {
						buf.append(UiConst.NEW_LINE);
						buf.append(provacyPolicyMgs);
						buf.append(" ");
						buf.append(provacyPolicyLink);

					}
				}
				if (status.isAddSignature()) {
					String signature = GeneralSubscriptionData.getMessageByType(dataList, GeneralSubscriptionData.TYPE_SIGNATURE);
					if (!TextUtils.isEmpty(signature)) {
						buf.append(UiConst.NEW_LINE);
						buf.append(signature);
					}
				}
			}

			mgs = buf.toString();
		}
		return mgs;
	}

	/**
	 * An incoming SMS whose text is a subscription's subscribe or unsubscribe keyword subscribes or
	 * unsubscribes its sender. Keywords are comma separated and compared ignoring case.
	 */
	public static void checkSubscribeKeywords(Context context, String from, String text) {
		// A blank sender or text, or subscriptions turned off, ends the call before any database
		// access.
		if (!UiConst.getHasSubscription(context) || TextUtils.isEmpty(from) || TextUtils.isEmpty(text)) {
			return;
		}
		// Trimmed so that surrounding spaces do not stop a match; hasKeyword compares this trimmed
		// word ignoring case.
		String keyword = text.trim();
		DbHandler dbHandler = DbHandler.getInstance(context);
		// Each returned subscription is still checked below against its own lists, because that
		// check decides between subscribe and unsubscribe.
		SubscriptionData[] subscriptions = dbHandler.getSubscriptionsTbl().getSubscriptionsByKeyword(keyword);
		if (subscriptions == null) {
			return;
		}
		for (SubscriptionData subscription : subscriptions) {
			// A word in both lists counts as a subscribe, since this check runs first. Only a
			// subscribe triggers the reply.
			if (hasKeyword(subscription.getSubscribeKeywords(), keyword)) {
				if (Log.IS_LOG) Log.i(TAG, "subscribe " + from + " to " + subscription.getId());
				dbHandler.getSubscribersTbl().addOrUpdateSubscriber(subscription.getId(), from, true);
				sendSubscribeReplay(context, subscription, from);
			} else if (hasKeyword(subscription.getUnsubscribeKeywords(), keyword)) {
				if (Log.IS_LOG) Log.i(TAG, "unsubscribe " + from + " from " + subscription.getId());
				dbHandler.getSubscribersTbl().addOrUpdateSubscriber(subscription.getId(), from, false);
			}
		}
	}

	/**
	 * The subscription's reply to a new subscriber is sent as an answer of the first profile whose
	 * status offers or sends the subscription; with no such profile, or no reply text, nothing is
	 * sent.
	 */
	private static void sendSubscribeReplay(Context context, SubscriptionData subscription, String to) {
		if (TextUtils.isEmpty(subscription.getSubscribeReplay())) {
			return;
		}
		DbHandler dbHandler = DbHandler.getInstance(context);
		// Profiles are tried in the order getAllProfiles returns them, and the return below stops
		// at the first match.
		for (Profile profile : dbHandler.getProfilersTbl().getAllProfiles()) {
			Status status = dbHandler.getStatusesTbl().getStatus(profile.getStatusId());
			// A status of type 4 qualifies even when opt-in sending is off.
			if (status != null && status.getSubscrId() == subscription.getId() && (status.getType() == 4 || status.isSendOptIn())) {
				// The reply text is first stored as an SMS message tied to the status. Its id,
				// narrowed to int, goes into the sending-queue entry, which is then passed to
				// ResponseHadler.sendResponse by its sending id.
				int msgId = (int) dbHandler.getMessagesTbl().insertMessage(Message.TYPE_SMS, subscription.getSubscribeReplay(), status.getId());
				long sendingId = dbHandler.getSendingMessagesTbl().addForSending(profile.getId(), profile.getRunId(), status.getType(),
						status.getName(), ContactsHandler.getInstance(context).getContactLookup(to), Message.TYPE_SMS, to, msgId);
				if (Log.IS_LOG) Log.i(TAG, "sendSubscribeReplay to " + to + " sendingId=" + sendingId);
				ResponseHadler.sendResponse(context, sendingId, Message.TYPE_SMS);
				return;
			}
		}
		if (Log.IS_LOG) Log.i(TAG, "sendSubscribeReplay: no profile of subscription " + subscription.getId());
	}

	private static boolean hasKeyword(String keywords, String word) {
		if (TextUtils.isEmpty(keywords)) {
			return false;
		}
		// Example: keywords "JOIN, Start" and word "start" split into "JOIN" and " Start"; the
		// trimmed "Start" equals "start" ignoring case, so the result is true.
		for (String keyword : keywords.split(",")) {
			if (keyword.trim().equalsIgnoreCase(word)) {
				return true;
			}
		}
		return false;
	}
}
