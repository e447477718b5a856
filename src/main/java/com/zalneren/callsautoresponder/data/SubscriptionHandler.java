package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.db.DbHandler;

import java.util.ArrayList;

public class SubscriptionHandler {
	
	/**
	 * Returns mgs unchanged when subscriptions are off, and also when keywords are off, though the
	 * general list is still read then. Each part is appended on a new line in a fixed order:
	 * offer, legal text, privacy policy, signature.
	 */
	public static String insertSubscription(Context context, Status status, String mgs) {

		if (UiConst.getHasSubscription(context)) {

			StringBuilder buf = new StringBuilder(mgs);

			DbHandler dbHandler = DbHandler.getInstance(context);
			ArrayList<GeneralSubscriptionData> dataList = dbHandler.getGeneralSubscriptionTbl().getSubscriptions(-1);

			if (UiConst.getHasKeywords(context)) {
				if (status.isSendOptIn()) {
					int subscriptionId = status.getSubscrId();
					// The result is dereferenced with no null check, so subscrId has to match a
					// stored subscription whenever sendOptIn is set.
					SubscriptionData subscription = dbHandler.getSubscriptionsTbl().getSubscriptionById(subscriptionId);

					buf.append(UiConst.NEW_LINE);
					buf.append(subscription.getSubscribeOffer());
				}
				if (status.isAddLegalText()) {
					String legalText = GeneralSubscriptionData.getMessageByType(dataList, 4);
					if (!TextUtils.isEmpty(legalText)) {
						buf.append(UiConst.NEW_LINE);
						buf.append(legalText);
					}
				}
				if (status.isAddProvacyPolicy()) {
					String provacyPolicyMgs = GeneralSubscriptionData.getMessageByType(dataList, 7);
					String provacyPolicyLink = GeneralSubscriptionData.getKeywordByType(dataList, 7);

					// The privacy line is added only when both its message and its keyword are
					// non-empty, joined by one space.
					if (!TextUtils.isEmpty(provacyPolicyMgs) && !TextUtils.isEmpty(provacyPolicyLink)) {
						buf.append(UiConst.NEW_LINE);
						buf.append(provacyPolicyMgs);
						buf.append(" ");
						buf.append(provacyPolicyLink);

					}
				}
				if (status.isAddSignature()) {
					String signature = GeneralSubscriptionData.getMessageByType(dataList, 5);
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
}
