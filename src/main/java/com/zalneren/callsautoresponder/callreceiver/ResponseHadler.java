package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.SendSmsService;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.mms.MMSUtils;
import com.zalneren.utils.Log;

/**
 * Hands queued answers to the sender of their kind and closes a sender run when its last message
 * is settled.
 */
public class ResponseHadler {

	private static final String TAG = "ResponseHadler";

	/**
	 * Sends one queued answer: an SMS through SendSmsService, an MMS through the MMS transport.
	 */
	public static void sendResponse(final Context context, final long sendingId, int messageType) {
		if (Log.IS_LOG) Log.i(TAG, "sendResponse sendingId=" + sendingId + " messageType=" + messageType);
		// Types other than SMS and MMS are ignored.
		if (messageType == Message.TYPE_SMS) {
			SendSmsService.sendSms(context, sendingId);
		} else if (messageType == Message.TYPE_MMS) {
			// The MMS send is wrapped because it may have to wait for the APN lookup and run later
			// from its callback.
			toMmsTransport(context, new Runnable() {
				@Override
				public void run() {
					MMSUtils.sendMms(context, sendingId);
				}
			});
		}
	}

	/**
	 * Sends every queued message of this type.
	 */
	public static void sendResponseArr(Context context, int messageType) {
		if (Log.IS_LOG) Log.i(TAG, "sendResponseArr messageType=" + messageType);
		if (messageType == Message.TYPE_SMS) {
			SendSmsService.sendSmsArr(context);
		} else if (messageType == Message.TYPE_MMS) {
			sendMmsArr(context);
		}
	}

	/**
	 * The reset rows of a run may be of either type; each sender takes only its own.
	 */
	public static void resend(Context context, long profileId, int runId) {
		if (Log.IS_LOG) Log.i(TAG, "resend profileId=" + profileId + " runId=" + runId);
		SendSmsService.sendSmsArr(context);
		sendMmsArr(context);
	}

	private static void sendMmsArr(final Context context) {
		toMmsTransport(context, new Runnable() {
			@Override
			public void run() {
				MMSUtils.sendMmsArr(context);
			}
		});
	}

	/**
	 * Hands MMS to the transport once the MMS APN is known: while the settings hold none, the APN
	 * lookup runs first and the MMS go when it ends, found or not.
	 */
	private static void toMmsTransport(Context context, final Runnable send) {
		// An empty string means no MMS APN has been saved yet.
		if (!APNHelper.getInstance(context).getMmsApnFromSettings().isEmpty()) {
			send.run();
			return;
		}
		DynamicMenuService.loadApnData(context, new DynamicMenuService.DynamicServiceListener() {
			@Override
			public void onDynamicServiceFinished(String action, boolean result) {
				if (DynamicMenuService.ACTION_LOAD_APN.equals(action)) {
					// The listener removes itself so the send runs once; other actions leave it
					// registered.
					DynamicMenuService.unregisterListener(this);
					send.run();
				}
			}
		});
	}

	public static void resend(Context context, int sentId) {
		if (Log.IS_LOG) Log.i(TAG, "resend sentId=" + sentId);
		SendingMmsMessage msg = DbHandler.getInstance(context).getSendingMessagesTbl().getSendingMmsMessageById(sentId);
		// When the row is not found, the message is sent as an SMS.
		sendResponse(context, sentId, msg != null ? msg.getSentType() : Message.TYPE_SMS);
	}

	/**
	 * Called each time a message reaches its final state. A sender run whose messages are all
	 * settled is finished; finishing twice does no harm.
	 */
	public static void finishSending(Context context, SendingMmsMessage msg) {
		if (Log.IS_LOG) Log.i(TAG, "finishSending " + (msg == null ? "null" : msg.getDescription()));
		// The sent list is refreshed for every settled message, responder replies included.
		SentList.refreshScreen();
		if (msg == null || !StatusHandler.isSenderType(msg.getStatusType())) {
			return;
		}
		DbHandler dbHandler = DbHandler.getInstance(context);
		if (dbHandler.ifSenderProfileWorkingFinish(msg.getProfileId(), msg.getRunId())) {
			// The run is finished with code 2 when any of its messages failed, and 1 otherwise.
			boolean hasErrors = dbHandler.getSendingMessagesTbl().getErrorMassagesIds(msg.getProfileId(), msg.getRunId()).size() > 0;
			StatusHandler.finishWorkingProfile(context, msg.getProfileId(), hasErrors ? 2 : 1);
		}
	}
}
