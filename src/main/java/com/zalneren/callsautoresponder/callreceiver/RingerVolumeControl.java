/*
 * Keeps a record of the ring and notification volumes, silences and restores those streams, and
 * plays the default ringtone, alarm or notification sound through a single MediaPlayer. The device
 * volume is stored in the settings the first time it is asked for with saving on, and the stored
 * value stands until restoreVolume writes it back and resets it to -1. Playback runs from notify
 * or notifyAlarm into notifyWithVolume, which requests audio focus and then calls initMediaPlayer.
 * When the music stream is used, the ringer mode and music volume are stored as temporary values
 * before they are changed, and returnFromTmpVolumeAndRingerMode writes them back when the player
 * is stopped, completes or fails. The fields are static and shared through the one instance.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

public class RingerVolumeControl {
    private static Context 				_context;
    private static SettingsHandler 		settingsHandler;
    private static AudioManager 		am;
    private static RingerVolumeControl 	_instance;
    private static  MediaPlayer 		mediaPlayer;

    private static final String TAG = "RingerVolumeControl";	
    /**
     * Used by getVolume only when no AudioManager could be obtained.
     */
    private static final int DEFAULT_VOLUME = 7;

    private RingerVolumeControl(Context context) {
        _context = context;
        settingsHandler = SettingsHandler.getInstance(_context);
        am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Lazily creates the single instance; the context given on the first call is kept for the
     * process, and the contexts passed on later calls are ignored.
     */
    public static synchronized RingerVolumeControl getInstance(Context context) {
        if (_instance == null) {
            _instance = new RingerVolumeControl(context);
        }

        return _instance;
    }

    /**
     * Returns the stored volume for a stream, storing the current device volume first when save is
     * true and nothing is stored yet. Example: ring at 5 with nothing stored and save true stores
     * and returns 5; after the ring is silenced to 0, a second call still returns 5 because the
     * stored value wins.
     */
    private synchronized int getVolume(Context context, int streamType, boolean save) {
        int result;

        // am is fetched again through the kept context if the constructor could not obtain it.
        if (am == null) {
            am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (am == null) {
            result = DEFAULT_VOLUME;
        } else {
            result = am.getStreamVolume(streamType);
        }

        if (save && !hasSavedVolume(context, streamType)) {
            saveVolume(context, streamType, result);			

            if (Log.IS_LOG) {
                Log.i(TAG, "---- getVolume from device " + result + " for type " + streamType);
            }
        } else {
            // With save false, or once a value is stored, the device volume read above is
            // discarded and the stored one is returned.
            result = getSavedVolume(context, streamType);

            if (Log.IS_LOG) {
                Log.i(TAG, "---- getVolume saved " + result + " for type " + streamType);
            }
        }

        return result;
    }

    /**
     * -1 marks that nothing is stored, so any value from 0 up counts as saved, including a stored
     * 0.
     */
    private boolean hasSavedVolume(Context context, int streamType) {
        String settingsKey = getSettingsKey(streamType);
        int volume = settingsHandler.getIntFromSettings(settingsKey, -1);

        if (Log.IS_LOG) {
            Log.i(TAG, "---- hasSavedVolume volume=" + volume + " for type " + streamType);
        }

        boolean result = volume > -1;

        if (Log.IS_LOG) {
            Log.i(TAG, "---- hasSavedVolume=" + result + " for type " + streamType);
        }

        return result;
    }

    /**
     * Streams other than ring and notification have no key and are not stored; writing -1 clears
     * the record.
     */
    public synchronized void saveVolume(Context context, int streamType, int volume) {
        if (Log.IS_LOG) {
            Log.i(TAG, "---- saveVolume : " + volume + " for type " + streamType);
        }

        String settingsKey = getSettingsKey(streamType);

        if (!TextUtils.isEmpty(settingsKey)) {
            settingsHandler.saveInSettings(settingsKey, volume, true);
        }
    }

    /**
     * Maps only the ring and notification streams to settings keys; every other stream gets null,
     * which callers treat as not storable.
     */
    private String getSettingsKey(int streamType) {
        String result = null;

        switch (streamType) {
        case AudioManager.STREAM_RING :
            result = "ringer_volume";
            break;

        case AudioManager.STREAM_NOTIFICATION:
            result = "sms_volume";
            break;

        default:
            break;
        }

        return result;
    }

    /**
     * Ringer mode stored before playback switched a silent phone to normal; -1 means none is
     * pending.
     */
    private int getTmpSavedRingerMode(Context context) {
        int ringerMode = settingsHandler.getIntFromSettings("tmp_ringer_mode", -1);

        if (Log.IS_LOG) {
            Log.i(TAG, "---- getTmpSavedRingerMode ringerMode=" + ringerMode);
        }

        return ringerMode;
    }

    private void saveTmpRingerMode(Context context, int ringerMode) {
        if (Log.IS_LOG) {
            Log.i(TAG, "---- saveTmpRingerMode ringerMode=" + ringerMode);
        }

        settingsHandler.saveInSettings("tmp_ringer_mode", ringerMode, true);
    }

    /**
     * Music volume stored before playback rescaled the music stream; -1 means none is pending.
     */
    private int getTmpSavedMusicVolume(Context context) {
        int musicVolume = settingsHandler.getIntFromSettings("tmp_music_volume", -1);

        if (Log.IS_LOG) {
            Log.i(TAG, "---- getTmpSavedMusicVolume musicVolume=" + musicVolume);
        }

        return musicVolume;
    }

    private void saveTmpMusicVolume(Context context, int musicVolume) {
        if (Log.IS_LOG) {
            Log.i(TAG, "---- saveTmpMusicVolume musicVolume=" + musicVolume);
        }

        settingsHandler.saveInSettings("tmp_music_volume", musicVolume, true);
    }

    /**
     * Returns -1 when the stream has no key or nothing is stored for it.
     */
    public synchronized int getSavedVolume(Context context, int streamType) {
        int result = -1;

        String settingsKey = getSettingsKey(streamType);

        if (!TextUtils.isEmpty(settingsKey)) {
            result = settingsHandler.getIntFromSettings(settingsKey, -1);

            if (Log.IS_LOG) {
                Log.i(TAG, "---- getSavedVolume : " + result + " for type " + streamType);
            }
        }

        return result;
    }

    /**
     * Always saves: the device volume is captured once and then returned on every call until
     * restoreVolume clears it.
     */
    public synchronized int getVolumeAndSave(Context context, int streamType) {
        int result = getVolume(context, streamType, true);

        if (Log.IS_LOG) {
            Log.i(TAG, "---- getVolumeAndSave streamType=" + streamType + " streamVolume=" + result);
        }

        return result;
    }

    /**
     * streamVolume is the value captured before silencing, so a stream already at 0 is left
     * untouched; flags 0 means no volume UI or sound on the change.
     */
    synchronized void setSilenceVolume(Context context, int streamType, int streamVolume) {		
        if (Log.IS_LOG) {
            Log.i(TAG, "---- setSilenceVolume for type " + streamType + " old streamVolume=" + streamVolume);
        }

        if (streamVolume > 0) {
            am.setStreamVolume(streamType, 0, 0);
        }
    }

    /**
     * Writes the stored volume back and then clears it to -1, so the next getVolumeAndSave reads
     * the device again; with nothing stored the stream is left as it is.
     */
    synchronized void restoreVolume(Context context, int streamType) {
        if (Log.IS_LOG) {
            Log.i(TAG, "---- restoreVolume for type " + streamType);
        }

        int streamVolume = getSavedVolume(context, streamType);

        if (Log.IS_LOG) {
            Log.i(TAG, "---- restoreVolume for type " + streamType + " to Volume " + streamVolume);
        }

        if (streamVolume > -1) {				

            am.setStreamVolume(streamType, streamVolume, 0);
            saveVolume(context, streamType, -1);
        }

        if (Log.IS_LOG) {
            Log.i(TAG, "---- restoreVolume for type " + streamType + " finished.");
        }
    }

    /**
     * Stops and releases the current player; the volume and ringer mode are returned only if a
     * player existed and the caller asks for it. Any exception is logged and not rethrown.
     */
    public synchronized void stopNotification(boolean needReturnVolumeAndMode) {
        if (Log.IS_LOG) {
            Log.i(TAG, "---- stopNotification");
        }

        try {
            // A player still preparing is released too, so that it cannot start afterwards.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;

                if (needReturnVolumeAndMode) {
                    returnFromTmpVolumeAndRingerMode(_context);
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG) {
                Log.e(TAG, "---- stop notification error : " + e.getMessage(), e);
            }
        }
    }



    /**
     * Plays the default alarm sound on the alarm stream, looping, without touching the music
     * stream or the ringer mode; the volume read here is passed on, but notifyWithVolume only logs
     * it.
     */
    public synchronized void notifyAlarm(Context context) {
        if (Log.IS_LOG) {
            Log.i(TAG, "---- notifyAlarm ");
        }

        int streamType = AudioManager.STREAM_ALARM;
        int streamVolume = getVolume(context, streamType, false);

        if (Log.IS_LOG) {
            Log.i(TAG, "---- notifyAlarm alarmVolume=" + streamVolume);
        }

        notifyWithVolume(_context, streamVolume, AudioManager.STREAM_ALARM, 
						 RingtoneManager.TYPE_ALARM, true, false);
    }

    /**
     * Plays only when the stored volume is above 0, so a stream stored as 0, or with nothing
     * stored (-1), stays quiet. This path always plays through the music stream.
     */
    synchronized void notify(Context context, int streamType, int ringerType, boolean looping) {		

        int streamVolume = getSavedVolume(context, streamType);

        if (Log.IS_LOG) {
            Log.i(TAG, "---- notify streamType=" + streamType + 
				  " ringerType=" + ringerType + " volume " + streamVolume);
        }

        if (streamVolume > 0) {
            notifyWithVolume(context, streamVolume, streamType, ringerType, looping, true);
        }
    }



    /**
     * Requests lasting audio focus on the music stream and then starts playback whatever the
     * request returned; streamVolume is only logged.
     */
    synchronized void notifyWithVolume(Context context, int streamVolume, int streamType, 
										int ringerType, boolean looping, boolean useMusikStream) {

        if (Log.IS_LOG) {
            Log.i(TAG, "---- notifyWithVolume savedVolume=" + streamVolume + 
				  " streamType=" + streamType + " ringerType=" + ringerType + 
				  " looping=" + looping + " useMusikStream=" + useMusikStream);
        }

        int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {

                if (Log.IS_LOG) {
                    Log.i(TAG, "---- AudioFocusChange : " + focusChange);
                }

                switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN :
                    if (Log.IS_LOG) {
                        Log.i(TAG, "---- AudioFocusChange : AUDIOFOCUS_GAIN");
                    }

                    break;


				// No break here: a lasting loss falls through to the transient-loss handling.
				case AudioManager.AUDIOFOCUS_LOSS :

                    if (Log.IS_LOG) {
                        Log.i(TAG, "AudioFocusChange : AUDIOFOCUS_LOSS");
                    }

				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                    try {

                        if (Log.IS_LOG) {
                            Log.i(TAG, "AudioFocusChange : AUDIOFOCUS_LOSS_TRANSIENT");
                        }

                        if (mediaPlayer == null) {
                            if (Log.IS_LOG) {
                                Log.i(TAG, "AUDIOFOCUS mediaPlayer == null");
                            }
                        } else {										
                            try {
                                // While the sound is still playing, focus is requested again with
                                // this same listener to take it back.
                                if (mediaPlayer.isPlaying()) {
                                    am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                }
                            } catch(IllegalStateException ise) {
                                if (Log.IS_LOG) {
                                    Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT IllegalStateException=" + ise.getMessage());
                                }
                            }
                        }    
                    } catch (Exception e) {
                        if (Log.IS_LOG) {
                            Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT Exception: " + e.getMessage());
                        }
                    }

                    break;


				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                    if (Log.IS_LOG) {
                        Log.i(TAG, "AudioFocusChange : AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    }

                    break;

				default:		    	
                    break;
                }
            }

        }, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);


        if (Log.IS_LOG) {
            Log.i(TAG, "---- requestAudioFocus result : " + result);
        }

        initMediaPlayer(context, streamType, ringerType, looping, useMusikStream);
    }

    /**
     * Writes back the music volume and silent ringer mode stored by initMediaPlayer. If the
     * current profile id is -1, nothing is written back and the temporary values stay stored.
     */
    private void returnFromTmpVolumeAndRingerMode(Context context) {
        if (Log.IS_LOG) {
            Log.i(TAG, "returnFromTmpVolumeAndRingerMode");
        }

        int currentProfileId = StatusHandler.getCurrentRespProfileId(context);

        if (currentProfileId == -1) { // the user turned the status off while ringing
            if (Log.IS_LOG) {
                Log.i(TAG, "returnFromTmpVolumeAndRingerMode. Status was turned off in the ringing time. Return.");
            }
        } else {		
            int ringerMode = getTmpSavedRingerMode(context);
            int musicVolume = getTmpSavedMusicVolume(context);

            // The saved values are cleared to -1 after restoring, so a second return does nothing.
            if (musicVolume > -1) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                saveTmpMusicVolume(context, -1);
            }

            // Only silent is restored, because initMediaPlayer changes the mode only from silent;
            // the record is cleared either way.
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
            saveTmpRingerMode(context, -1);
        }
    }

    /**
     * False while the player is still preparing, since isPlaying is true only once it has started.
     */
    public boolean isRinging() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }



    /**
     * Plays the default sound of ringerType, once or looping; with useMusikStream true it plays on
     * the music stream at a volume scaled from the stored volume of streamType.
     */
    public void initMediaPlayer(final Context context, final int streamType, final int ringerType, 
								final boolean looping, final boolean useMusikStream) {

        // A player still playing or preparing is released first, and the volume and ringer mode
        // it changed are returned, so that the values saved below are the phone's own.
        stopNotification(true);

        if (useMusikStream) { // play through the music stream, scaled to the saved volume

            int ringerMode = am.getRingerMode();

            if (Log.IS_LOG) {
                Log.i(TAG, "---- initMediaPlayer ringerMode=" + ringerMode);
            }

            // The ringer mode is saved on every run, so that a silent mode saved by an earlier run
            // is not restored after this one. A silent phone is switched to normal for playback.
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
            saveTmpRingerMode(context, ringerMode);

            // Stored so that returnFromTmpVolumeAndRingerMode can put the music stream back after
            // playback.
            int musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            saveTmpMusicVolume(context, musicVolume);

            int ringMaxVolume = getSavedVolume(context, streamType);

            int musicStreamMaxVlume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int ringerStreamMaxVolume = am.getStreamMaxVolume(streamType);

            // Rescales the stored stream volume to the music stream's range with integer division.
            // Example: stored ring volume 5 of max 7, with music max 15, gives 5*15/7 = 10.
            int result =  ringMaxVolume *  musicStreamMaxVlume / ringerStreamMaxVolume;

            if (Log.IS_LOG) {
                Log.i(TAG, "MAX for Music:" + musicStreamMaxVlume + " Max for Notification:" + ringerStreamMaxVolume + 
					  " result set Volume " + result);
            }

            // FLAG_PLAY_SOUND makes the system play its feedback tone for the change.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, result, AudioManager.FLAG_PLAY_SOUND);
        }

        // Null when no default sound of this type is set; then nothing plays.
        Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(context, ringerType);

        if (Log.IS_LOG) {
            Log.i(TAG, "notificationUri : " + notificationUri);
        }

        if (notificationUri != null) {
            try {	


                mediaPlayer = new MediaPlayer();
                // The stream type has to be set before the player is prepared.
                mediaPlayer.setAudioStreamType(useMusikStream ? AudioManager.STREAM_MUSIC : streamType);
                mediaPlayer.setDataSource(context, notificationUri);
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        // Releases the player, returns the music volume and ringer mode if they
                        // were changed, and tells MediaService that playback ended. Returning
                        // false marks the error as unhandled, so MediaPlayer also calls the
                        // completion listener.
                        Log.i(TAG, "-- mediaPlayer onError : what " + what + " extra " + extra);

                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }

                        if (useMusikStream) {
                            returnFromTmpVolumeAndRingerMode(context);
                        }

                        MediaService.finishMediaPlayer(context);

                        mediaPlayer = null;									

                        return false;
                    }

                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.i(TAG, "-- mediaPlayer onPrepared");

                        // Starts only if a player is still held; stopNotification and the error
                        // and completion listeners null the field.
                        if (mediaPlayer != null) {
                            mediaPlayer.start();

                        }
                    }

                });


                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {							

                        Log.i(TAG, "-- mediaPlayer onInfo what=" + what + " extra=" + extra);

                        return false;
                    }
                });

                mediaPlayer.setLooping(looping);					
                // Preparation runs asynchronously, and playback starts in onPrepared.
                mediaPlayer.prepareAsync();
                mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        Log.i(TAG, "-- mediaPlayer onCompletion. Return STREAM_MUSIC volume. Return RingerMode.");

                        // A sound that is not looping ends here, with the same cleanup as onError.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }

                        if (useMusikStream) {
                            returnFromTmpVolumeAndRingerMode(context);
                        }

                        MediaService.finishMediaPlayer(context);

                        mediaPlayer = null;
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "-- Error play sound", e);			
                // The player is released and the volume and ringer mode are returned.
                stopNotification(useMusikStream);
            }
        } else {
            // There is no sound to play, so the values changed above are returned at once.
            if (useMusikStream) {
                returnFromTmpVolumeAndRingerMode(context);
            }
        }
    }

}
