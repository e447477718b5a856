/*
 * Turns the result of an outgoing SMS send into status changes in the sending-messages table; a
 * broadcast arrives for each message, or for each part of a multipart message. Each broadcast
 * first marks its part as sent, so the table can tell when every part has reported. A failing part
 * that leaves other parts pending only sets an error flag, and the broadcast that completes the
 * message picks the final status. A completing success reads that flag, stores success or error,
 * bumps the widget count on success and calls ResponseHadler.finishSending. A completing failure
 * stores the error and may close a finished sender profile.
 */
package com.zalneren.callsautoresponder.response;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.android.mms.util.SqliteWrapper;
import com.zalneren.callsautoresponder.callreceiver.ResponseHadler;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class SmsSentReceiver extends BroadcastReceiver {
	private static final String SMS_PROJECTION[] = new String[] { "_id", // 0
			"thread_id", // 1
			"address", // 2
			"body", // 3
			"status"};//4

	public final static String TAG = "SmsSentReceiver";
	/**
	 * Extra keys the sending side puts on the sent-result intent; both are read with -1 as the
	 * default when absent.
	 */
	public final static String MESSAGE_ID = "messageid";
	public final static String MESSAGE_PART_ID = "messagePartId";


	@Override
	public void onReceive(Context context, Intent intent) {
        int result = getResultCode();
		// A missing part id stays -1, so no part is marked and the failure branch below treats the
		// message as finished.
		long id = intent.getLongExtra(SmsSentReceiver.MESSAGE_ID, -1);
        int partId = intent.getIntExtra(SmsSentReceiver.MESSAGE_PART_ID, -1);
		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive result " + result + " sending id=" + id + " partId=" + partId);
		}
		SendingMessagesTbl sentMsgTbl = DbHandler.getInstance(context).getSendingMessagesTbl();
        // The part is marked even when the result is a failure. isSentAllParts therefore counts a
        // failed part as reported, and the last callback, whatever its result, is the one that
        // sees all parts done.
        if (partId >= 0) {
            sentMsgTbl.markAsSentMessagePart((int) id, partId);
        }
        int messageId = (int) id;

		// Success and any unknown code go through handleSmsSentSucessfull; the four listed error
		// codes share one failure path.
		switch (result) {
			case Activity.RESULT_OK:
                // An exception from the success path is logged and dropped here, so the broadcast
                // still completes; the default branch below calls the same method without this
                // guard.
                try {
                    handleSmsSentSucessfull(context, id, sentMsgTbl, messageId);
                    if (Log.IS_LOG) {
                        Log.i(TAG, "Sms sent. RESULT_OK");
                    }
                } catch (Exception e) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "Sms sent ERROR: " + e.getMessage());
                    }
                }
                break;
			// The error cases have no break: each logs its own name and falls through to the
			// handling under RADIO_OFF. For example, GENERIC_FAILURE logs all four lines and then
			// updates the status.
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				if (Log.IS_LOG) {
					Log.i(TAG, "onReceive RESULT_ERROR_GENERIC_FAILURE");
                }
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				if (Log.IS_LOG) {
					Log.i(TAG, "onReceive RESULT_ERROR_NO_SERVICE");
                }
			case SmsManager.RESULT_ERROR_NULL_PDU:
				if (Log.IS_LOG) {
					Log.i(TAG, "onReceive RESULT_ERROR_NULL_PDU");
                }
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				if (Log.IS_LOG) {
					Log.i(TAG, "onReceive RESULT_ERROR_RADIO_OFF");
                }
                // A failed part of a multipart message with other parts still pending only sets
                // the error flag; when the last part later succeeds, handleSmsSentSucessfull reads
                // the flag and stores STATUS_ERROR. A single-part failure, or a failing part that
                // completes the message, stores the error status at once.
                if (partId >= 0 && !sentMsgTbl.isSentAllParts(messageId)) {
                    sentMsgTbl.updateMessageErrorStatus(messageId, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
                } else {
                    sentMsgTbl.updateMessageStatus(messageId, SendingMmsMessage.STATUS_ERROR, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
                    SendingMmsMessage message = sentMsgTbl.getSendingMmsMessageById(id);
                    // For a sender, this failure may have been the run's last outstanding
                    // send. If the profile's run is finished, the profile is closed with code 2.
                    if (message != null && StatusHandler.isSenderType(message.getStatusType())) {
                        int profileId = message.getProfileId();
                        if (DbHandler.getInstance(context).ifSenderProfileWorkingFinish(profileId, message.getRunId())) {
                            StatusHandler.finishWorkingProfile(context, profileId, 2);
                        }
                    }
                }
                break;
			default:
				if (Log.IS_LOG) {
					Log.i(TAG, "Unknown sms sent status received. Treat us sucessfull.");
                }
                // Unknown result codes are treated as a successful send.
                handleSmsSentSucessfull(context, id, sentMsgTbl, messageId);
			break;
		}
	}

    /**
     * Does nothing until every part has reported, so for a multipart message only the completing
     * callback acts. It then picks the final status from the flag an earlier failed part may have
     * set, and calls ResponseHadler.finishSending for either status.
     */
    private void handleSmsSentSucessfull(Context context, long id, SendingMessagesTbl sentMsgTbl, int messageId) {
        if (sentMsgTbl.isSentAllParts(messageId)) {
            //Send sucessful. Work in application
            String phone = null;
            String messageText = null;
            SendingMmsMessage message = sentMsgTbl.getSendingMmsMessageById(id);
            if (message != null) {
                // Phone and text are only gathered when saving to the native store is on;
                // otherwise they stay null.
                if (UiConst.getSaveSmsInNative(context)) {
                    phone = message.getPhoneNumber();
                    Message msg = DbHandler.getInstance(context).getMessagesTbl().getMessageById(message.getMessageId());
                    if (msg != null) {
                        messageText = context.getString(R.string.save_to_native_prefix) + msg.getMessageText();
                    }
                }
                // The flag holds MESSAGE_ERROR_SEND_FAILED only if an earlier part of this message
                // went through the failure path in onReceive.
                int errorFlagSet = sentMsgTbl.getMessageErrorStatus(messageId);
                if (errorFlagSet != SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED) {
                    // With native saving on, no status is written to the table here;
                    // insertToNativeMessages gets one type value for success and another for
                    // failure.
                    if (UiConst.getSaveSmsInNative(context)) {
                        insertToNativeMessages(context, phone, messageText, 64);
                    } else {
                        sentMsgTbl.updateMessageStatus(messageId, SendingMmsMessage.STATUS_SUCESSFULL, SendingMmsMessage.MESSAGE_ERROR_NO_ERROR);
                    }
                    StatusHandler.incrementAndUpdateWidget(context, id);
                } else {
                    if (UiConst.getSaveSmsInNative(context)) {
                        insertToNativeMessages(context, phone, messageText, 0);
                    } else {
                        sentMsgTbl.updateMessageStatus(messageId, SendingMmsMessage.STATUS_ERROR, errorFlagSet);
                    }
                }
                ResponseHadler.finishSending(context, message);
            }
        }
    }

    private void insertToNativeMessages(Context context, String phone, String messageText, int messageType) {
        // Saving into the native SMS store is currently disabled.
    }

    private long getExistThreadId(Context context, String destination) {
        ContentResolver cr = context.getContentResolver();

        Cursor cur = null;
        long lThreadId = -1;

        try {
            cur = SqliteWrapper.query(context, cr,
                    Telephony.Sms.CONTENT_URI,
                    SMS_PROJECTION,
                    Telephony.Sms.ADDRESS + "=" + DatabaseUtils.sqlEscapeString(destination), null, null);

            if (cur != null && cur.moveToFirst()) {
                int id = cur.getColumnIndex(Telephony.Sms.THREAD_ID);
                lThreadId = cur.getLong(id);
            }
        } catch (Exception ex) {
            if (Log.IS_LOG) {
                Log.e(TAG, "Error receiving native thread id=" + ex.getMessage(), ex);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        if (Log.IS_LOG) {
            Log.e(TAG, "getExistThreadId threadId=" + lThreadId);
        }
        return lThreadId;
    }

}
