/*
 * Stand-in for the carrier's MMS service (the MMS transport: the carrier's MMSC, reached through
 * its MMS APN), which can't be had here. It takes a queued MMS row as the transport would (status
 * 5, sending) and reports the result afterwards, on the main thread, through the app's own path,
 * as SmsSentReceiver does for an SMS: sent (status 2, the answer counted), or failed (status 3,
 * error 1) in airplane mode or when the message has no parts; then ResponseHadler.finishSending.
 * Nothing leaves the machine: the MMSC that APNHelper kept in the settings is only named in the
 * log. It never retries.
 */
package com.zalneren.callsautoresponder.utils.mms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalneren.callsautoresponder.callreceiver.ResponseHadler;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.network.NetworkHandler;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class MMSUtils {

	private static final String TAG = "MMSUtils";

	/**
	 * Read by SendingMessagesTbl through reflection.
	 */
	public static int getMmsRetryLimit() {
		return 0;
	}

	public static void sendMms(Context context, long sendingId) {
		if (Log.IS_LOG) Log.i(TAG, "sendMms sendingId=" + sendingId);
		send(context, DbHandler.getInstance(context).getSendingMessagesTbl().getSendingMmsMessageById(sendingId));
	}

	/**
	 * Takes every queued MMS row; SMS rows are left to SendSmsService.
	 */
	public static void sendMmsArr(Context context) {
		if (Log.IS_LOG) Log.i(TAG, "sendMmsArr");
		SendingMmsMessage[] msgs = DbHandler.getInstance(context).getSendingMessagesTbl().getInsertedSendingMessages();
		if (msgs != null) {
			for (SendingMmsMessage msg : msgs) {
				send(context, msg);
			}
		}
	}

	private static void send(Context context, SendingMmsMessage msg) {
		if (msg == null || msg.getStatus() != SendingMmsMessage.STATUS_INSERTED || msg.getSentType() != Message.TYPE_MMS) {
			return;
		}
		final Context app = context.getApplicationContext();
		final int id = msg.getId();
		DbHandler dbHandler = DbHandler.getInstance(app);
		dbHandler.getSendingMessagesTbl().updateMessageStatus(id, SendingMmsMessage.STATUS_SENDING, 0);
		ArrayList<Attachment> parts = dbHandler.getAttachmentsTbl().getAttachmentsByMessageId(msg.getMessageId());
		final boolean sent = !NetworkHandler.isAirplaneMode(app) && parts != null && !parts.isEmpty();
		if (Log.IS_LOG) Log.i(TAG, "MMS sendingId=" + id + " to " + msg.getPhoneNumber()
				+ " parts=" + (parts == null ? 0 : parts.size())
				+ " mmsc=" + APNHelper.getInstance(app).getMmsApnFromSettings().getMMSC()
				+ (sent ? " sent" : " failed"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				report(app, id, sent);
			}
		});
	}

	private static void report(Context context, int id, boolean sent) {
		SendingMessagesTbl table = DbHandler.getInstance(context).getSendingMessagesTbl();
		if (sent) {
			table.updateMessageStatus(id, SendingMmsMessage.STATUS_SUCESSFULL, SendingMmsMessage.MESSAGE_ERROR_NO_ERROR);
			StatusHandler.incrementAndUpdateWidget(context, id);
		} else {
			table.updateMessageStatus(id, SendingMmsMessage.STATUS_ERROR, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
		}
		ResponseHadler.finishSending(context, table.getSendingMmsMessageById(id));
	}
}
