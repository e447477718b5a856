/*
 * Full-screen alarm screen that turns the display on over the lock screen and shows the current
 * time in the user's 12- or 24-hour format. It starts the alarm notification through the shared
 * RingerVolumeControl. A partial wake lock is taken at start-up and released in onPause. The Close
 * button, the back key and a delayed CLOSE_MSG one minute later all go through closeAlarmDialog.
 * That method cancels the pending message, stops the notification and finishes.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.RingerVolumeControl;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class AlarmDialog extends BaseActivity {
    private static final String TAG = "AlarmDialog";

    private static final int CLOSE_MSG = 10;
    /**
     * 1000 * 60 = 60,000 ms, so the dialog closes itself one minute after it opens unless it is
     * closed earlier.
     */
    private static final int CLOSE_DELAY = 1000 * 60;

    private Handler mHandler;
    private PowerManager.WakeLock wakeLock;

    private RingerVolumeControl ringerVolumeControl;

    @Override
    protected boolean initialization(Bundle savedInstanceState) {
        if (Log.IS_LOG) Log.i(TAG, "AlarmDialog initialization");

        PowerManager pManager = ((PowerManager) getSystemService(POWER_SERVICE));
        // A partial lock keeps the CPU running but not the screen; the window flags below are what
        // turn the screen on.
        wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Flashlight");
        wakeLock.acquire();

        final Window win = getWindow();
        // The mask holds every flag of the first argument, so all of them, FLAG_KEEP_SCREEN_ON
        // included, are applied by this call.
        win.setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.alarm_dialog);

        // Read from the system setting so the shown time matches the clock format the user chose.
        boolean is24Hour = DateFormat.is24HourFormat(_context);

        TextView time = (TextView) findViewById(R.id.alarm_time);

        final Time nowTime = Utils.getNowTime();
        final String timeStr = Utils.getShowTimeString(nowTime.hour, nowTime.minute, is24Hour);

        time.setText(timeStr);

        Button closeBtn = (Button) findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAlarmDialog();
            }
        });

        ringerVolumeControl = RingerVolumeControl.getInstance(_context);
        ringerVolumeControl.notifyAlarm(_context);

        // Created on the thread running initialization, so handleMessage runs on that thread's
        // looper.
        mHandler = new CloseHandler();
        mHandler.sendEmptyMessageDelayed(CLOSE_MSG, CLOSE_DELAY);
        return true;
    }

        /**
         * Shared by the button, the back key and the timeout, so every way out stops the
         * notification before finishing.
         */
        private void closeAlarmDialog() {
        // An early close drops the pending CLOSE_MSG, so it does not close the dialog again later.
        mHandler.removeMessages(CLOSE_MSG);
        ringerVolumeControl.stopNotification(false);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lock is released on any pause, not only when finishing. isHeld keeps a second pause
        // from releasing it again, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    class CloseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            if (msg.what == CLOSE_MSG) {
                if (Log.IS_LOG) Log.i(TAG, "CLOSE_MSG received");
                closeAlarmDialog();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The alarm is stopped before the default back handling runs.
        closeAlarmDialog();
        super.onBackPressed();
    }
}
