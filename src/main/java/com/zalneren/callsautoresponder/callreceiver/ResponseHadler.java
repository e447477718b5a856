package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.SendSmsService;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.utils.Log;

/**
 * Hands queued answers to the sender of their kind and closes a sender run when its last message
 * is settled.
 */
public class ResponseHadler {

	private static final String TAG = "ResponseHadler";

	/**
	 * Sends one queued answer.
	 */
	public static void sendResponse(Context context, long sendingId, int messageType) {
		if (Log.IS_LOG) Log.i(TAG, "sendResponse sendingId=" + sendingId + " messageType=" + messageType);
		if (messageType == Message.TYPE_SMS) {
			SendSmsService.sendSms(context, sendingId);
		}
	}

	/**
	 * Sends every queued message; MMS rows wait for the MMS sender.
	 */
	public static void sendResponseArr(Context context, int messageType) {
		if (Log.IS_LOG) Log.i(TAG, "sendResponseArr messageType=" + messageType);
		if (messageType == Message.TYPE_SMS) {
			SendSmsService.sendSmsArr(context);
		}
	}

	public static void resend(Context context, long profileId, int runId) {
		if (Log.IS_LOG) Log.i(TAG, "resend profileId=" + profileId + " runId=" + runId);
		SendSmsService.sendSmsArr(context);
	}

	public static void resend(Context context, int sentId) {
		if (Log.IS_LOG) Log.i(TAG, "resend sentId=" + sentId);
		SendSmsService.sendSms(context, sentId);
	}

	/**
	 * Called each time a message reaches its final state. A sender run whose messages are all
	 * settled is finished; finishing twice does no harm.
	 */
	public static void finishSending(Context context, SendingMmsMessage msg) {
		if (Log.IS_LOG) Log.i(TAG, "finishSending " + (msg == null ? "null" : msg.getDescription()));
		SentList.refreshScreen();
		if (msg == null || msg.getStatusType() != 2) {
			return;
		}
		DbHandler dbHandler = DbHandler.getInstance(context);
		if (dbHandler.ifSenderProfileWorkingFinish(msg.getProfileId(), msg.getRunId())) {
			boolean hasErrors = dbHandler.getSendingMessagesTbl().getErrorMassagesIds(msg.getProfileId(), msg.getRunId()).size() > 0;
			StatusHandler.finishWorkingProfile(context, msg.getProfileId(), hasErrors ? 2 : 1);
		}
	}
}
