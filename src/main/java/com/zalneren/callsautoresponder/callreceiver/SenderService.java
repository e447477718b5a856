/*
 * Sends and resends replies on the IntentService worker thread, one intent at a time, for three
 * actions queued by the static start methods. A send loads the profile, its status and that
 * status's message, creates sending-message rows in the database, has ResponseHadler send them and
 * shows a notification with the status name. The two resend actions mark failed messages, for a
 * whole run or for one sent record, for resending, refresh the sent list screen and have
 * ResponseHadler send them again.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.utils.Log;

public class SenderService extends IntentService {

    protected static final String ACTION_SEND = "send";
    protected static final String ACTION_RESEND = "resend";
    protected static final String ACTION_RESEND_ONE = "resend_one";

    protected static final String TAG = "SenderService";

    private Context _context;
    private DbHandler _dbHandler;

    private NotificationHandler notificationHandler;


    public SenderService() {
        super("SenderService");
    }


    public SenderService(String name) {
        super(name);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        init();
    }

    /**
     * Called from onCreate so that the database and notification handlers are ready before any
     * intent is handled.
     */
    private void init() {        
        _context = getApplicationContext();
        _dbHandler = DbHandler.getInstance(_context);
        notificationHandler = NotificationHandler.getInstance(_context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (Log.IS_LOG) {
            Log.i(TAG, "onHandleIntent : " + action);
        }
        if (ACTION_SEND.equals(action)) {
            // profile_id is an int for this action but a long for ACTION_RESEND; each read uses
            // the getter that matches its start method, because a getter of the other type returns
            // the default -1.
            int profileId = intent.getIntExtra("profile_id", -1);
            if (Log.IS_LOG) {
                Log.i(TAG, "profileId profileId=" + profileId);
            }

            Profile profile = _dbHandler.getProfile(profileId, false);
            if (profile != null) {
                Status status = profile.getStatus();
                if (status != null) {

                    Message msg = status.getMessage();
                    // The status may carry its message or only its id; in the latter case the
                    // message is looked up in the messages table.
                    if (msg == null) {
                        msg = _dbHandler.getMessagesTbl().getMessageById(status.getMsgId());
                    }

                    if (msg != null) {
                        _dbHandler.createSendingMessages(profile.getId(), profile.getRunId(), status.getId(), 
                                status.getType(), status.getName(), msg.getId(), msg.getType());

                        // send only after the sending messages are created
                        ResponseHadler.sendResponseArr(_context, msg.getType());
                        
                        notificationHandler.showSenderNotification(status.getName());
                    }
                }
            }
        } else if (ACTION_RESEND.equals(action)) {
            long profileId = intent.getLongExtra("profile_id", -1);
            int runId = intent.getIntExtra("run_id", -1);

            // Marks the run's error and cancelled messages for resending before the list is
            // refreshed and sending starts again.
            _dbHandler.setResendErrorAndCancelledMessages(profileId, runId);
            SentList.refreshScreen();
            ResponseHadler.resend(_context, profileId, runId);
        } else if (ACTION_RESEND_ONE.equals(action)) {
            int sentId = intent.getIntExtra("sent_id", -1);
            _dbHandler.setResendErrorMessages(sentId);
            SentList.refreshScreen();
            ResponseHadler.resend(_context, sentId);
        }
    }

    /**
     * Queues a send for the profile; the service is started when needed and stops itself once its
     * queue is empty.
     */
    public static void startSending(Context context, int profileId, long time) {
        if (Log.IS_LOG) {
            Log.i(TAG, "startSending profileId=" + profileId);
        }

        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("time", time);
        context.startService(intent);
    }

    public static void resendErrorMessages(Context context, long profileId, int runId) {
        if (Log.IS_LOG) {
            Log.i(TAG, "resendErrorMessages profile " + profileId);
        }

        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_RESEND);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("run_id", runId);
        context.startService(intent);
    }

    /**
     * Queues the resend of a single sent record by its id.
     */
    public static void resendErrorMessages(Context context, int sentId) {
        if (Log.IS_LOG) {
            Log.i(TAG, "resendErrorMessages sentId " + sentId);
        }

        Intent intent = new Intent(context, SenderService.class);
        intent.setAction(ACTION_RESEND_ONE);
        intent.putExtra("sent_id", sentId);
        context.startService(intent);
    }
}
