/*
 * An IntentService that turns queued rows of the sending-messages table into outgoing SMS. A
 * single-id request sends one row, and the batch and after-wait requests walk every inserted row
 * in order. send(SendingMmsMessage) checks the row's status, type, settings and profile. It also
 * checks a persisted "sms_timeout_end" setting that carries pacing across runs, a monitor's wait
 * time and the responder's maximum age. It then either cancels the row, schedules a resend alarm
 * and stops the batch, or marks the row as sending and hands the text to SmsManager with sent and
 * delivered PendingIntents. After each send it stores the earliest time the next SMS may go out.
 */
package com.zalneren.callsautoresponder.response;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.callreceiver.AlarmReceiver;
import com.zalneren.callsautoresponder.callreceiver.ResponseHadler;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionHandler;
import com.zalneren.callsautoresponder.data.TagHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.network.NetworkHandler;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SendSmsService extends IntentService {

	private static final String TAG = "SendSmsService";
	
    /**
     * ACTION_SMS_SENT serves two purposes: it is the service action for a single-id request, and
     * it is the action of the sent-report broadcasts to SmsSentReceiver.
     */
    private static String ACTION_SMS_SENT = "SMS_SENT";
    private static String ACTION_SMS_ARR_SENT = "SMS_ARRAY_SENT";
    private static String ACTION_SMS_DELIVERED = "SMS_DELIVERED";

    public static final String ACTION_SEND = "android.intent.action.ACTION_SEND_UMESSAGE";
    public static final String TRANSACTION_TYPE = "TransactionType";
    public static final String SENDING_MESSAGE_ID = "messageId";
	
	/**
	 * Extra key that holds the row id for a single-id request; a missing extra reads as -1.
	 */
	private static final String SENDING_ID = "sending_id";

	/**
	 * Both fields are set in onCreate, which runs before any onHandleIntent call.
	 */
	private Context _context;
	private DbHandler dbHandler;


	public SendSmsService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Log.IS_LOG) Log.i(TAG, "onCreate");

		_context = getApplicationContext();
		dbHandler = DbHandler.getInstance(_context);
	}

	/**
	 * IntentService handles one intent at a time on its worker thread, so the inline sleep in send
	 * delays any later requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (Log.IS_LOG) Log.i(TAG, "onHandleIntent action=" + action);
		
		// The loop stops at the first false from send, because false means a resend alarm was
		// scheduled and the remaining rows must wait for it.
		if(ACTION_SMS_ARR_SENT.equals(action)) {
			SendingMmsMessage[] sendingMsgObjs = dbHandler.getSendingMessagesTbl().getInsertedSendingMessages();
			if (sendingMsgObjs == null || sendingMsgObjs.length == 0) {
				if (Log.IS_LOG) Log.i(TAG, "sendingMsgObjs is NULL. Stop sending with delay.");
				return;
			}
			
			for (SendingMmsMessage nextMessage : sendingMsgObjs) {
				if (!send(nextMessage)) {
					return;
				}
			}
		} else if(ACTION_SMS_SENT.equals(action)) {

			long sendingId = intent.getLongExtra(SENDING_ID, -1);
			if (Log.IS_LOG) Log.i(TAG, "onHandleIntent sendingId=" + sendingId);
			
			// In airplane mode the row is not attempted; it is marked as an error and finished
			// instead.
			if(!NetworkHandler.isAirplaneMode(_context)) {
				send(sendingId);
			} else {
				//set error status
				setErrorStatus(dbHandler, sendingId);
			}
		} else 	if(ACTION_SMS_SENT_AFTER_WAIT.equals(action)) {
			SendingMmsMessage[] sendingMsgObjs = dbHandler.getSendingMessagesTbl().getInsertedSendingMessages();
			if (sendingMsgObjs == null || sendingMsgObjs.length == 0) {
				if (Log.IS_LOG) Log.i(TAG, "sendingMsgObjs is NULL. Stop sending with delay.");
				return;
			}

			for (SendingMmsMessage nextMessage : sendingMsgObjs) {
				if(!send(nextMessage)) {
					return;
				}
			}
		}
	}


	/**
	 * The result of send is ignored here because there is no batch to stop; an unknown id yields
	 * null, which send treats as done.
	 */
	protected void send(long sendingId) {
		
		if (Log.IS_LOG) Log.i(TAG, "sendSms sendingId=" + sendingId);
		SendingMmsMessage sendingMsgObj = dbHandler.getSendingMessagesTbl().getSendingMmsMessageById(sendingId);
		send(sendingMsgObj);
		
	}

	/**
	 * A return of true means the row is finished or skipped and the caller may continue; false
	 * means a resend alarm is set and the caller must stop.
	 */
	protected boolean send(SendingMmsMessage sendingMsgObj) {
		if(sendingMsgObj == null) {
			if (Log.IS_LOG) Log.i(TAG, "Sending message Object NULL. Don't send.");
			return true;
		}
		
		// Only STATUS_INSERTED rows are sent. sendProcess switches a row to STATUS_SENDING, so a
		// repeated request for the same id skips it.
		if(sendingMsgObj.getStatus() != SendingMmsMessage.STATUS_INSERTED) {
			if (Log.IS_LOG) Log.i(TAG, "Sending message sendingId=" + sendingMsgObj.getId() + " status=" + sendingMsgObj.getStatus() + " not inserted. Don't send.");
			return true;
		}

		// An MMS row is the MMS transport's (ResponseHadler); a batch skips it.
		if (sendingMsgObj.getSentType() == Message.TYPE_MMS) {
			return true;
		}

		if (Log.IS_LOG) Log.i(TAG, "sendSms " + sendingMsgObj.getDescription());
		SmsMonitor smssendingMonitor = getSmsSedingMonitor();

		// Settings for the row's profile, or the fallback row when the profile has none; if both
		// are null, the row is left unchanged.
		SettingsHandler.Data sData = getSettDataOrDefault(sendingMsgObj.getProfileId());

		if (sData == null) {
			if (Log.IS_LOG) Log.i(TAG, "Send Data is NULL. Don't send.");
			return true;
		}

		// replayFromNumber selects the sending SIM in getSmsManager; an empty value means the
		// default subscription.
		String fromNumber = sData.replayFromNumber;

		long now = System.currentTimeMillis();
		String phoneNum = sendingMsgObj.getPhoneNumber();
		Profile profile = dbHandler.getProfile(sendingMsgObj.getProfileId(), false);
		if (profile == null) {
			if (Log.IS_LOG) Log.i(TAG, "sendSms NULL profile. Return.");
			return true;
		}

		Status status = profile.getStatus();

		SettingsHandler sHan = SettingsHandler.getInstance(_context);
		// "sms_timeout_end" is the earliest time the next SMS may go out. It is written after
		// every send, and 0 means no timeout is pending.
		long minTimeoutExpiredTime = sHan.getLongFromSettings("sms_timeout_end", 0L);

		if(Log.IS_LOG) Log.i(TAG, "onHandleIntent minTimeoutExpiredTime=" + (new Date(minTimeoutExpiredTime).toString()) + " now" + (new Date(now)).toString());

		// Example: a stored end of 10:00:30 with a row handled at 10:00:10 schedules an alarm for
		// 10:00:30 and stops the batch. The exception is a row that would be past its max age by
		// 10:00:30; that row is canceled and the batch goes on.
		if (minTimeoutExpiredTime > 0 && minTimeoutExpiredTime > now) {

			//сообщение отправлено, таймаут не истек
			// A message cancelled for being too old is finished, so the batch goes on to the next.
			if (setErrorForResponderOutOfTime(sendingMsgObj, minTimeoutExpiredTime, status)) {
				return true;
			}
			waitAndResend(minTimeoutExpiredTime);

			if (Log.IS_LOG) Log.i(TAG, "wait min timeout");
			return false;
		} else {
			//сброс таймаута отправки
			sHan.saveInSettings("sms_timeout_end", 0L, true);
			if (Log.IS_LOG) Log.i(TAG, "clear SMS_TIMEOUT_END");
		}

		// The text is built in this order: the stored message, then tags filled for the
		// recipient's number, then the subscription text for the profile's status.
		String messageText = dbHandler.getMessagesTbl().getMessageById(sendingMsgObj.getMessageId()).getMessageText();

		messageText = TagHandler.insertTags(_context, messageText, phoneNum);

		messageText = SubscriptionHandler.insertSubscription(_context, status, messageText);




		SmsManager smsManager = getSmsManager(fromNumber);

		//check time after last replay to number in period
		long waitTime = smssendingMonitor.getAllowWaitTime(_context);
		if (Log.IS_LOG) Log.i(TAG, "waitTime=" + waitTime);
		// Waits over 3000 ms are not slept. They become an alarm at now + waitTime and the batch
		// stops. Shorter waits, such as 2000 ms, are slept inline on the worker thread.
		if (waitTime > 3 * 1000) {
			if (Log.IS_LOG) Log.i(TAG, "waitTime=" + waitTime + " wait max in period exided.");

            // The max age is checked against the future send time, so a row that would be stale by
            // then is canceled now rather than scheduled.
            if (setErrorForResponderOutOfTime(sendingMsgObj, now + waitTime, status)) {
                return true;
            }
			waitAndResend(now + waitTime);
			return false;
		}


		//wait time in milliseconds
		try {
			if (Log.IS_LOG) Log.i(TAG, "slepp waitTime=" + waitTime);
			Thread.sleep(waitTime);
		} catch (Exception e) { }
		

		// divideMessage splits the text into SMS-sized parts. One part goes out as a plain text
		// message, and more than one as a multipart message.
		ArrayList<String> msgs = smsManager.divideMessage(messageText);

		if(msgs == null) {
			if (Log.IS_LOG) Log.i(TAG, "NULL sms. Return.");
			return true;
		}

		//перед отправкой проверяем время отправки сообщения, для отсекания нерелевантных запросов
		if (setErrorForResponderOutOfTime(sendingMsgObj, now, status)) {
			return true;
		}

		// The row is marked as sending here; its final outcome comes later through the
		// PendingIntents attached to the send.
		sendProcess(sendingMsgObj, phoneNum, messageText, smsManager, msgs);

		// The interval is measured from now, which was taken before the inline sleep. Example: now
		// = T with a 20000 ms interval stores T + 20000.
		long minTomeout = now + getSmsWaitingMonitor().getMinSmsSentInterval();

		//Записываем в настройки время окончания таймаута отправки
		sHan.saveInSettings("sms_timeout_end", minTomeout, true);

		if(Log.IS_LOG) Log.i(TAG, "sendSms sendingId=" + sendingMsgObj.getId() + " stop. Set timeout to " + (new Date(minTomeout).toString()) + " now"+ (new Date(System.currentTimeMillis()).toString()));
		return true;
	}

	//отмена сообщения, если максимальное время ожидания прошло
	protected boolean setErrorForResponderOutOfTime(SendingMmsMessage sendingMsgObj, long sendTime, Status status) {

		// Only profile statuses of type 1 or 3 are aged, and a max wait of 0 or less turns the
		// check off. Example: a row time of 1000, a max of 60000 and a sendTime of 62000 give
		// 61000 < 62000, so the row is canceled and true is returned.
		if (status.getType() == 1
				|| status.getType() == 3) {

			long smsResponderMaxWaitTime = getSmsResponderMaxWaitTimeMonitor().getSmsResponderMaxWaitTime();

			if (smsResponderMaxWaitTime > 0) {

				if (sendingMsgObj.getTime() + smsResponderMaxWaitTime < sendTime) {

					if (Log.IS_LOG)
						Log.i(TAG, "setErrorForResponderOutOfTime sendingId=" + sendingMsgObj.getId() + " set error status.");

					setCanceledStatus(dbHandler, sendingMsgObj.getId());
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The row is set to STATUS_SENDING before SmsManager is called. If either send path throws,
	 * the row becomes STATUS_ERROR and is passed to finishSending.
	 */
	protected void sendProcess(SendingMmsMessage sendingMsgObj, String phoneNum, String messageText, SmsManager smsManager, ArrayList<String> msgs) {
		if (Log.IS_LOG) Log.i(TAG, "sendProcess sendingId=" + sendingMsgObj.getId() + " start.");
		dbHandler.getSendingMessagesTbl().updateMessageStatus(sendingMsgObj.getId(), SendingMmsMessage.STATUS_SENDING, SendingMmsMessage.MESSAGE_ERROR_NO_ERROR);

		if(msgs.size() <= 1) {// send a single message
			try {
				// A single part gets only a sent-report intent and no delivery-report intent.
				PendingIntent sentPI = createPendingIntent(_context, sendingMsgObj.getId());

				if (Log.IS_LOG)
					Log.i(TAG, "Send sendingId=" + sendingMsgObj.getId() + " text=" + messageText + " to phoneNum=" + phoneNum);
				smsManager.sendTextMessage(phoneNum, null, messageText, sentPI, null);

			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, "Error send SMS : " + e.getMessage(), e);
				dbHandler.getSendingMessagesTbl().updateMessageStatus(sendingMsgObj.getId(), SendingMmsMessage.STATUS_ERROR, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
				ResponseHadler.finishSending(_context, sendingMsgObj);
			}
		}
		else if(msgs.size() > 1) {// send a multi part message
			try {
				if (Log.IS_LOG) Log.i(TAG, "Send multipart sms");
				sendMultipartSms(_context, phoneNum, smsManager, dbHandler, msgs, sendingMsgObj.getId());
			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, "Error send multipart SMS : " + e.getMessage(), e);
				dbHandler.getSendingMessagesTbl().updateMessageStatus(sendingMsgObj.getId(), SendingMmsMessage.STATUS_ERROR, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
				ResponseHadler.finishSending(_context, sendingMsgObj);
			}
		}
	}


	/**
	 * Each of the three monitor getters reads its own settings flag. The wait time, the send
	 * interval and the max age can therefore come from different monitors.
	 */
	private SmsMonitor getSmsSedingMonitor() {
		boolean hasLimit = SettingsHandler.getInstance(_context).getBooleanFromSettings(
				"has_sms_limit", false
		);
		
		if(Log.IS_LOG) Log.i(TAG, "getSmsMonitor hasLimit="+ hasLimit);
		
		return hasLimit ? CustomSmsUsageMonitor.getInstance(_context) : NativeSmsMonitor.getInstance();
	}

	private SmsMonitor getSmsWaitingMonitor() {
		boolean hasLimit = SettingsHandler.getInstance(_context).getBooleanFromSettings(
				"has_sms_wait_time", false
		);
		
		if(Log.IS_LOG) Log.i(TAG, "getSmsMonitor hasLimit="+ hasLimit);
		
		return hasLimit ? CustomSmsUsageMonitor.getInstance(_context) : NativeSmsMonitor.getInstance();
	}

	private SmsMonitor getSmsResponderMaxWaitTimeMonitor() {
		boolean hasResponderMaxWaitTimeLimit = SettingsHandler.getInstance(_context).getBooleanFromSettings(
				"has_sms_responder_max_wait_time", false
		);

		if(Log.IS_LOG) Log.i(TAG, "getSmsMonitor hasResponderMaxWaitTimeLimit="+ hasResponderMaxWaitTimeLimit);

		return hasResponderMaxWaitTimeLimit ? CustomSmsUsageMonitor.getInstance(_context) : NativeSmsMonitor.getInstance();
	}
	
	private SettingsHandler.Data getSettDataOrDefault(long profileId) {
        SettingsHandler.Data sData = dbHandler.getSettingsTbl().getData(profileId);
        // A profile without its own settings row falls back to the settings stored under id -10.
        if(sData == null) { sData = dbHandler.getSettingsTbl().getData(-10L); }
        return sData;
	}
	
	
	private SmsManager getSmsManager(String fromNumber) {

		if(Log.IS_LOG) Log.i(TAG, "getSmsManager fromNumber=" + fromNumber + " API=" + android.os.Build.VERSION.SDK_INT);

		// Choosing the sending SIM needs API 22; with no from-number set, the manager of the
		// default SMS subscription is used.
		if (android.os.Build.VERSION.SDK_INT >= 22 && !TextUtils.isEmpty(fromNumber)) {
			return getSmsManagerByPhoneNumber(fromNumber);
		} else {
			return SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
		}
	}

	@TargetApi(22)
	private SmsManager getSmsManagerByPhoneNumber(String fromNumber) {
		int subscriptionId = getSubscriptionId(fromNumber);
		// A negative id means no active SIM reports fromNumber, so the default subscription's
		// manager is used.
		if (subscriptionId < 0)
			return SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
		return SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
	}

	@TargetApi(22)
	private int getSubscriptionId(String fromNumber) {
		SubscriptionManager subscriptionManager = SubscriptionManager.from(getApplicationContext());
		if(subscriptionManager == null) return -1;

		List<SubscriptionInfo> subscriptionInfoList= subscriptionManager.getActiveSubscriptionInfoList();
		if(subscriptionInfoList == null) return -1;
		for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
			if(subscriptionInfo == null) continue;
			int subscriptionId = subscriptionInfo.getSubscriptionId();

			if(Log.IS_LOG) Log.i(TAG, "subscriptionId=" + subscriptionId);

			// The match requires exact string equality with the number the SIM reports; the same
			// number written in another format does not match.
			if (fromNumber.equals(subscriptionInfo.getNumber())) {
				if(Log.IS_LOG) Log.i(TAG, "getSubscriptionId found subscriptionId=" + subscriptionId + " for number=" + fromNumber);
                return subscriptionId;
			}
		}

		return -1;
	}
	
	
	/**
	 * The request code is the hash of the id's string, which keeps the sent intents of different
	 * rows apart. FLAG_ONE_SHOT makes each one usable only once.
	 */
	private static PendingIntent createPendingIntent(Context context, long sendingId) {
		
		Intent sentIntent = new Intent(ACTION_SMS_SENT);
		sentIntent.setClass(context, SmsSentReceiver.class);
		sentIntent.putExtra("messageid", sendingId);
		
		return PendingIntent.getBroadcast(context, String.valueOf(sendingId).hashCode(), sentIntent,
				PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * Marks the row as failed, then re-reads it so that finishSending receives the updated row.
	 */
	private void setErrorStatus(DbHandler dbHandler, long sendingId) {
		if (Log.IS_LOG) Log.i(TAG, "setErrorStatus  sendingId=" + sendingId);
		dbHandler.getSendingMessagesTbl().updateMessageStatus((int)sendingId, SendingMmsMessage.STATUS_ERROR, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);

		SendingMmsMessage sendingMsgObj = dbHandler.getSendingMessagesTbl().getSendingMmsMessageById(sendingId);
		ResponseHadler.finishSending(_context, sendingMsgObj);
	}

	/**
	 * Works like setErrorStatus but stores STATUS_CANCELED; send uses it for rows that are past
	 * their max age.
	 */
	private void setCanceledStatus(DbHandler dbHandler, long sendingId) {
		if (Log.IS_LOG) Log.i(TAG, "setErrorStatus  sendingId=" + sendingId);
		dbHandler.getSendingMessagesTbl().updateMessageStatus((int)sendingId, SendingMmsMessage.STATUS_CANCELED, SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);

		SendingMmsMessage sendingMsgObj = dbHandler.getSendingMessagesTbl().getSendingMmsMessageById(sendingId);
		ResponseHadler.finishSending(_context, sendingMsgObj);
	}

	private void  sendMultipartSms(Context context, String phoneNo, SmsManager smsManager,
			DbHandler dbHandler, ArrayList<String> msgs, long sendingId) {
		
		if (Log.IS_LOG) Log.i(TAG, "sendMultipartSms phoneNo=" + phoneNo + " sendingId=" + sendingId);
		
		// The two lists run in parallel with one entry per part, as sendMultipartTextMessage
		// expects.
		ArrayList<PendingIntent> sentPendingIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveredPendingIntents = new ArrayList<PendingIntent>();
		Intent deliveredIntent = new Intent(ACTION_SMS_DELIVERED);
		deliveredIntent.setClass(context, SmsDeliveredReceiver.class);
		deliveredIntent.putExtra("messageid", sendingId);
        // Every part shares one delivery intent; the id's string hash as the request code keeps
        // each message's delivery intent separate.
        PendingIntent deliveredPI = PendingIntent.getBroadcast(context, String.valueOf(sendingId).hashCode(), deliveredIntent, 0);

        for (int i = 0; i < msgs.size(); i++) {
            // Each part's sent intent carries its index, and the request code is the hash of
            // "id_index", so every part gets its own PendingIntent.
            PendingIntent sentPI = createMutipartPendingIntent(context, sendingId, i);
            sentPendingIntents.add(i, sentPI);
            deliveredPendingIntents.add(i, deliveredPI);
        }

		// The part count is recorded for the row before any part is handed to SmsManager.
		dbHandler.getSendingMessagesTbl().updateMultipartParts((int)sendingId, msgs.size());

        smsManager.sendMultipartTextMessage(phoneNo, null, msgs, sentPendingIntents, deliveredPendingIntents);

	}


	/**
	 * All resend alarms share this request code and intent, so FLAG_UPDATE_CURRENT reuses a single
	 * PendingIntent rather than creating one per wait.
	 */
	private static int SEND_AFTER_WAIT_REQ_CODE = 111;

	private static String ACTION_SMS_SENT_AFTER_WAIT = "ACTION_SMS_SENT_AFTER_WAIT";
	private void waitAndResend(long runTime) {
		if (Log.IS_LOG) Log.i(TAG, "waitAndResend runTime=" + new Date(runTime).toString());

		//schedule sending
		Intent serviceIntent = new Intent(_context, AlarmReceiver.class);

		serviceIntent.setAction(AlarmReceiver.ACTION_START_RESEND_SMS);

		PendingIntent pi = PendingIntent.getBroadcast(_context, SEND_AFTER_WAIT_REQ_CODE, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmReceiver.registerExactAlarm(_context, pi, runTime);
	}


    private PendingIntent createMutipartPendingIntent(Context context, long sendingId, int i) {

		if (Log.IS_LOG) Log.i(TAG, "createMutipartPendingIntent sendingId=" + sendingId + " i=" + i);

        Intent sentIntent = new Intent(ACTION_SMS_SENT);
        sentIntent.setClass(context, SmsSentReceiver.class);
        sentIntent.putExtra("messageid", sendingId);
        sentIntent.putExtra("messagePartId", i);

        return PendingIntent.getBroadcast(context,
                (sendingId + "_" + i).hashCode(), sentIntent,
                PendingIntent.FLAG_ONE_SHOT);
    }
	
	
	/**
	 * Entry point for sending one row by id; the id is passed to onHandleIntent through the
	 * SENDING_ID extra.
	 */
	public static void sendSms(final Context context, long sendingId) {
		
		if (Log.IS_LOG) Log.i(TAG, "sendSms sendingId=" + sendingId);
		
		Intent intent = new Intent(context, SendSmsService.class);
		intent.setAction(ACTION_SMS_SENT);
		intent.putExtra(SENDING_ID, sendingId);
		context.startService(intent);
	}
	
	/**
	 * Entry point for sending every row currently in the inserted state.
	 */
	public static void sendSmsArr(final Context context) {
		
		if (Log.IS_LOG) Log.i(TAG, "sendSmsArr");
		
		Intent intent = new Intent(context, SendSmsService.class);
		intent.setAction(ACTION_SMS_ARR_SENT);
		context.startService(intent);
	}
	
}
