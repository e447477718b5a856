/*
 * A process-wide singleton that silences the phone during the app's work and later puts back what
 * it changed. Before silencing, the ringer mode is stored under "vibrate_mode", and each vibrate
 * type that is on is stored under the key from getSettingsKey. restoreVibration writes those
 * values back and resets the per-type values to -1, the "nothing saved" value read throughout.
 * vibrate and stopVibration drive the vibrator directly.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

public class VibrationControl {
	
	private static final String TAG = "VibrationControl";
	/**
	 * Static fields filled by the constructor from the first context passed to getInstance; later
	 * contexts are ignored.
	 */
	private static VibrationControl _instance;
	private static Context _context;
	private static AudioManager am;
	private static SettingsHandler settingsHandler;
	private static Vibrator vibrator;
	
	/**
	 * Alternating off/on durations in ms: wait 0, vibrate 200, pause 100, vibrate 300, pause 400.
	 */
	private static long[] pattern = {
	      0, 200, 100, 300, 400
	  };
	private static long VIBRATE_DEF = 600;
	
	private VibrationControl(Context context) {
		_context = context;
		am = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		settingsHandler = SettingsHandler.getInstance(context);
		vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
		
	}
	
	public static synchronized VibrationControl getInstance(Context context) {
		if (_instance == null) {
			_instance = new VibrationControl(context);
		}
		return _instance;
	}
	
	public synchronized int getSavedRingerMode() {
		// Returns -1 when no mode has been saved.
		int ringerMode = settingsHandler.getIntFromSettings("vibrate_mode", -1);
		return ringerMode;
	}

	public synchronized int saveModeBeforeChanges() {
		int ringerMode = am.getRingerMode();
		if (Log.IS_LOG) {
			Log.i(TAG, "---- saveRingerModeBeforeChanges ringerMode=" + ringerMode);
		}
		// Silent is never stored, so a second call made while already silenced keeps the earlier
		// mode, e.g. normal is saved, the phone is silenced, and the next call sees silent and
		// leaves normal in place.
		if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
			settingsHandler.saveInSettings("vibrate_mode", ringerMode, true);
		}
		return ringerMode;
	}
	
	/**
	 * Unlike saveModeBeforeChanges, stores the given mode unconditionally, silent included.
	 */
	public synchronized void saveForceModeBeforeChanges(int ringerMode) {
			if (Log.IS_LOG) {
				Log.i(TAG, "---- saveRingerModeBeforeChanges 2 ringerMode=" + ringerMode);
			}
			settingsHandler.saveInSettings("vibrate_mode", ringerMode, true);
	}
	
	public synchronized void setVibrationOff(Context context) {
		int currentRingerMode = am.getRingerMode();
		if (currentRingerMode != AudioManager.RINGER_MODE_SILENT) {
			if (Log.IS_LOG) {
				Log.i(TAG, "---- setVibrationOff change ringerMode to RINGER_MODE_SILENT");
			}
			am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		
		// Both the ringer and the notification vibrate settings are switched off.
		setVibrationOffMode(context, AudioManager.VIBRATE_TYPE_RINGER);
		setVibrationOffMode(context, AudioManager.VIBRATE_TYPE_NOTIFICATION);
	}
	
	@SuppressLint("NewApi")
	private synchronized void setVibrationOffMode(Context context, int vibrateType) {
		if (Log.IS_LOG) {
			Log.i(TAG, "---- setVibrationOffMode");
		}
		int vibrSettType = am.getVibrateSetting(vibrateType);
		if (Log.IS_LOG) {
			Log.i(TAG, "---- get Vibration Settings type " + vibrSettType);
		}
		// Only ON and ONLY_SILENT are saved and switched off; a setting already OFF saves nothing,
		// so restore leaves it alone.
		if (vibrSettType == AudioManager.VIBRATE_SETTING_ON || vibrSettType == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
			saveVibration(context, vibrateType, vibrSettType);
			try {
				am.setVibrateSetting(vibrateType, AudioManager.VIBRATE_SETTING_OFF);
			} catch (Exception e) {
				if (Log.IS_LOG) {
				Log.e(TAG, "---- setVibrationOffMode exception : " + e.getMessage(), e);
				}
			}
		}
		
	}

	void saveVibration(Context context, int vibrateType, int vibrate) {
		if (Log.IS_LOG) {
			Log.i(TAG, "saveVibration : " + vibrate + " for type " + vibrateType);
		}
		String setingsKey = getSettingsKey(vibrateType);
		// Vibrate types without a key are ignored.
		if (!TextUtils.isEmpty(setingsKey)) {
			settingsHandler.saveInSettings(setingsKey, vibrate, true);
		}
	}
	
	public synchronized void restoreVibration(Context context) {
		int ringerMode = settingsHandler.getIntFromSettings("vibrate_mode", -1);
		if (Log.IS_LOG) {
			Log.i(TAG, "---- restoreVibration to ringerMode=" + ringerMode);
		}
		// -1 means no mode was saved, so the ringer is left as it is; the saved mode is not
		// cleared afterwards.
		if (ringerMode != -1) {
			am.setRingerMode(ringerMode);
			if (Log.IS_LOG) {
				Log.i(TAG, "---- setRingerMode ringerMode=" + ringerMode);
			}
		}
		
		restoreVibration(context, AudioManager.VIBRATE_TYPE_RINGER);
		restoreVibration(context, AudioManager.VIBRATE_TYPE_NOTIFICATION);
	}
	
	/**
	 * Puts back only the ringer mode; the saved vibrate settings stay stored.
	 */
	public synchronized void restoreRingerMode(Context context) {
		int ringerMode = settingsHandler.getIntFromSettings("vibrate_mode", -1);
		if (ringerMode != -1) {
			am.setRingerMode(ringerMode);
			if (Log.IS_LOG) {
				Log.i(TAG, "---- restoreRingerMode ringerMode=" + ringerMode);
			}
		}
	}

	@SuppressLint("NewApi")
	private synchronized void restoreVibration(Context context, int vibrateType) {
		// Reads through the stored _context rather than the argument.
		int vibrate = getSavedVibrate(_context, vibrateType);
		if (Log.IS_LOG) {
			Log.i(TAG, "---- restoreVibration saved vibrate=" + vibrate + " for type " + vibrateType);
		}
		if (vibrate == AudioManager.VIBRATE_SETTING_ON || vibrate == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
			try {
				am.setVibrateSetting(vibrateType, vibrate);
			} catch (Exception e) {
				if (Log.IS_LOG) {
					Log.e(TAG, "setVibrationOffMode exception : " + e.getMessage(), e);
				}
			}
			// Resetting to -1 keeps a second restore from applying the same setting again.
			saveVibration(_context, vibrateType, -1);
			
			if (Log.IS_LOG) {
				Log.i(TAG, "restoreVibration " + vibrate + " for type " + vibrateType);
			}
		}
	}

	int getSavedVibrate(Context context, int vibrateType) {
		int vibrate = -1;
		String setingsKey = getSettingsKey(vibrateType);
		if (!TextUtils.isEmpty(setingsKey)) {
			vibrate = settingsHandler.getIntFromSettings(setingsKey, -1);
			if (Log.IS_LOG) {
				Log.i(TAG, "getSavedVibrate : " + vibrate + " for type " + vibrateType);
			}
		}
		return vibrate;
	}

	synchronized void vibrate(Context context, boolean loop) {
		if (Log.IS_LOG) {
			Log.i(TAG, "start vibrate loop=" + loop);
		}
		try {
			if (loop) {
				// Repeat index 0 restarts the pattern from its start until stopVibration cancels
				// it.
				vibrator.vibrate(pattern, 0);
			} else {
				// A single 600 ms vibration.
				vibrator.vibrate(VIBRATE_DEF);
			}
		} catch (Exception e) {
		}
	}

    void stopVibration() {
    	try {
    		// Cancels both the looping and the single vibration; exceptions are swallowed.
    		vibrator.cancel();
    	} catch (Exception e) {}
    }
	
	private String getSettingsKey(int vibrateType) {
		String key = null;
		switch (vibrateType) {
		case AudioManager.VIBRATE_TYPE_RINGER:
			key = "ringer_vibrate";
			break;

		case AudioManager.VIBRATE_TYPE_NOTIFICATION :
			key = "sms_vibrate";
			break;
		default:
			break;
		}
		return key;
	}
}
