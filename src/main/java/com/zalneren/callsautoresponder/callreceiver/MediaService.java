package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zalneren.utils.Log;

/**
 * Lives while the app plays a ringtone; finishing it stops the vibration too.
 */
public class MediaService extends Service {

	private static final String TAG = "MediaService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static void finishMediaPlayer(Context context) {
		if (Log.IS_LOG) Log.i(TAG, "finishMediaPlayer");
		// Vibration is stopped separately from the service.
		VibrationControl.getInstance(context).stopVibration();
		context.stopService(new Intent(context, MediaService.class));
	}
}
