/*
 * Builds the data and events that responder tests feed to the app, and reads back what the app
 * sent. The setup helpers write statuses, messages, attachments, profiles and settings through the
 * DbHandler singleton. The event helpers hand system-style broadcasts straight to
 * CallAndSmsReceiver and then run the services it started through TestSupport, so any reply is
 * made before they return. takeSent, lastSendingId and reportSent then read the shadow SmsManager
 * and the queue table, and feed a radio result back, so a test calls them after the event that
 * triggers a send.
 */
package com.zalneren.callsautoresponder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.zalneren.callsautoresponder.callreceiver.CallAndSmsReceiver;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.SmsSentReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test data for the responder: statuses with their message and profile, settings, incoming calls
 * and SMS as the system broadcasts them, and the SMS the app sent.
 */
public class Responders {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static DbHandler db() {
        return DbHandler.getInstance(context());
    }

    /**
     * A status of the type with this message and keywords, and a profile of it starting now with
     * no end. Returns the profile id.
     */
    public static int newProfile(int type, String message, String keywords) {
        return newProfile(type, message, keywords, System.currentTimeMillis());
    }

    public static int newProfile(int type, String message, String keywords, long start) {
        DbHandler db = db();
        // The status name is built from the type, so two profiles of one type share a name. The
        // message row needs the status id and the status then needs the message id, which is why
        // the status is created first and updated after the insert.
        int statusId = (int) db.getStatusesTbl().createNewStatus("Status " + type, type);
        int msgId = (int) db.getMessagesTbl().insertMessage(1, message, statusId);
        db.getStatusesTbl().updateStatus(statusId, "Status " + type, msgId, keywords, -1,
                false, false, false, false, false);
        // The default profile is made non-default and given the start time; Time.set takes
        // milliseconds since the epoch.
        Profile profile = Profile.createDefaultProfile(statusId, type);
        profile.setIsDefault(false);
        Time time = new Time();
        time.set(start);
        profile.setStartTimeAndDate(time);
        return (int) db.getProfilersTbl().createNewProfile(context(), profile);
    }

    /**
     * Gives the status an MMS message made of a "$$img:..$$text" message, stored as the app stores
     * its default messages (DbHandler.initDefaultMessage). Returns the message id.
     */
    public static int mmsMessage(int statusId, String message) {
        // The message row is inserted with empty text because its content lives in the attachment
        // rows parsed from message, and parsing needs msgId first.
        int msgId = (int) db().getMessagesTbl().insertMessage(2, "", statusId);
        for (Attachment att : Attachment.parseAttachments(context(), msgId, message)) {
            db().getAttachmentsTbl().addNewAttachment(msgId, att.getType(), att.getFileName(), att.getUrl());
        }
        // The status is pointed at the new message only after its attachments are stored.
        db().getStatusesTbl().assignMessage(statusId, msgId);
        return msgId;
    }

    public static int statusOf(int profileId) {
        return db().getProfilersTbl().getProfileById(profileId).getStatusId();
    }

    public static void saveSettings(int profileId, SettingsHandler.Data data) {
        db().getSettingsTbl().save(profileId, data);
    }

    public static void sms(String from, String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // A single PDU goes in the pdus array; format tells the platform parser which SMS encoding
        // it holds.
        intent.putExtra("pdus", new Object[] {deliverPdu(from, text)});
        intent.putExtra("format", "3gpp");
        // The receiver is called directly instead of through a broadcast, so its work runs in this
        // thread before the started services run.
        new CallAndSmsReceiver().onReceive(context(), intent);
        TestSupport.runStartedServices();
    }

    public static void call(String from, boolean answered) {
        // Ringing carries the caller's number. An off-hook step between ringing and idle is what
        // makes the call answered; without it the sequence is a call that was never picked up.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, from);
        if (answered) {
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        TestSupport.runStartedServices();
    }

    private static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // Off-hook and idle pass a null number, because here only the ringing state carries one.
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        new CallAndSmsReceiver().onReceive(context(), intent);
    }

    public static ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
    }

    /**
     * The last SMS sent as "address: text", or null; then forgets it.
     */
    public static String takeSent() {
        ShadowSmsManager.TextSmsParams params = smsManager().getLastSentTextMessageParams();
        // Clearing means the next takeSent returns null unless a new SMS goes out, which is how
        // tests assert that nothing was sent.
        smsManager().clearLastSentTextMessageParams();
        return params == null ? null : params.getDestinationAddress() + ": " + params.getText();
    }

    /**
     * The id of the last queued message, or -1.
     */
    public static long lastSendingId() {
        // max(_id) is null on an empty table; isNull catches that case so the method returns -1
        // instead of 0.
        android.database.Cursor c = db().getDb().rawQuery("select max(_id) from sending_mms_v2", null);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * Reports the radio's result for a single-part SMS, through its sent PendingIntent.
     */
    public static void reportSent(long sendingId, int resultCode) {
        Intent intent = new Intent("SMS_SENT").setClass(context(), SmsSentReceiver.class);
        intent.putExtra("messageid", sendingId);
        // This uses the same action, component, extra and request code as the app's PendingIntent,
        // so FLAG_NO_CREATE finds that one and creates none. For sendingId 7 the request code is
        // "7".hashCode(), which is 55. If the app queued no such id, getBroadcast returns null.
        PendingIntent pi = PendingIntent.getBroadcast(context(), String.valueOf(sendingId).hashCode(), intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        try {
            // The result code reaches SmsSentReceiver as the broadcast's result, as a radio report
            // would.
            pi.send(context(), resultCode, null);
        } catch (PendingIntent.CanceledException e) {
            throw new RuntimeException(e);
        }
        TestSupport.runStartedServices();
    }

    /**
     * A 3GPP SMS-DELIVER PDU: no SMSC, the sender's digits, GSM 7-bit text.
     */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes: 7 for "5551234".
        out.write(from.length());
        out.write(0x81);
        // Digits go two per byte with the second digit in the high nibble, and an odd count pads
        // with 0xF, so "5551234" gives 0x55, 0x15, 0x32, 0xF4. from must hold only decimal digits.
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | (from.charAt(i) - '0'));
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        // The user data length is the character count; the packed bytes are fewer.
        out.write(text.length());
        int acc = 0;
        int bits = 0;
        // Each character adds 7 bits above those still pending, and each full byte goes out low
        // end first. Two characters make 14 bits: one byte goes out and 6 bits are left.
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // The leftover bits form a last partial byte, so "Hi" packs into 2 bytes.
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }
}
