/*
 * Speaks texts delivered by start intents through a single TextToSpeech engine, one utterance per
 * start command. speak() starts the service with a text and a speech rate. onStartCommand does one
 * of three things: it builds a new engine when there is none or the rate differs, it parks the
 * text in mWaitingTexts while the engine is still initialising, or it queues speech at once.
 * TTSInitListener speaks the parked texts after a successful init. Each utterance id is the start
 * id, and the progress listener hands it to stopSelfResult, so the service stops after the
 * utterance of its latest start has finished.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.zalneren.utils.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextToSpeachService  extends Service {
	
	private static final String TAG = "TextToSpeachService";
	
	/**
	 * Intent extra keys shared by speak() and onStartCommand.
	 */
	private static final String TEXT = "text";
	private static final String SPEECH_RATE = "speech_rate";
	private TextToSpeech tts;
	/**
	 * Text of the latest start command.
	 */
	private String mText;
	/**
	 * Rate the current engine was set to, compared by exact float equality to decide whether an
	 * engine must be rebuilt.
	 */
	private float mSpeechRate;
	// Texts by start id that wait for the engine's init; null once the engine is ready.
	private LinkedHashMap<Integer, String> mWaitingTexts;
	private HandlerThread mThread;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (Log.IS_LOG) {
			Log.i(TAG, "onCreate");
		}
		
		mThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		mThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onStartCommand intent=" + intent);
		}
		if (intent!= null) {
			mText = intent.getStringExtra(TEXT);
			// A missing extra gives 1.0f, the engine's normal rate.
			float speechRate = intent.getFloatExtra(SPEECH_RATE, 1.0f);
			if (Log.IS_LOG) {
				Log.i(TAG, "onStart startId=" + startId + " mText=" + mText + " speechRate=" + speechRate);
			}
			
			// A new engine is needed when none exists yet or the speech rate changed
			if (tts == null || mSpeechRate != speechRate) {
				// The previous engine is shut down; texts still waiting for it go to the new one.
				if (tts != null) {
					tts.shutdown();
				}
				if (mWaitingTexts == null) {
					mWaitingTexts = new LinkedHashMap<Integer, String>();
				}
				// The existing map is kept rather than replaced, so texts parked for a shut-down
				// engine are spoken by the new one in arrival order.
				mWaitingTexts.put(startId, mText);
				// Init is asynchronous: TTSInitListener.onInit runs later, and until then the
				// engine only collects texts in mWaitingTexts.
				tts = new TextToSpeech(this, new TTSInitListener());
				mSpeechRate = speechRate;
				// The result is only logged; a failure does not stop the text from being queued.
				int result = tts.setSpeechRate(mSpeechRate);
				if (Log.IS_LOG) {
					if (result == TextToSpeech.ERROR) {
						Log.i(TAG, "setSpeechRate mSpeechRate=" + mSpeechRate + " result ERROR.");
					} else if (result == TextToSpeech.SUCCESS) {
						Log.i(TAG, "setSpeechRate mSpeechRate=" + mSpeechRate + " result SUCCESS.");
					}
				}
			} else if (mWaitingTexts != null) {
				// The engine at the same rate is still starting: the text is spoken after its init.
				mWaitingTexts.put(startId, mText);
			} else {
				// With a ready engine at the same rate, speech is queued at once.
				speakOut(mText, startId);
			}

		}
		// The service is not restarted if its process is killed, so texts not yet spoken are
		// dropped.
		return START_NOT_STICKY;
	}
	

	@Override
	public void onDestroy() {
		if (Log.IS_LOG) {
			Log.i(TAG, "onDestroy tts=" + tts);
		}
		if (tts != null) {
			// stop discards queued utterances before shutdown releases the engine.
			tts.stop();
	        tts.shutdown();
		}
		mThread.quit();
		super.onDestroy();
	}
	
	/**
	 * Queues one utterance tagged with the start id; null or empty text queues nothing, so no
	 * completion callback carries that start id.
	 */
	private void speakOut(String text, int startId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "speakOut text=" + text);
		}
		if (!TextUtils.isEmpty(text)) {
			HashMap<String, String> params = new HashMap<String, String>();
			// The start id travels as the utterance id and is parsed back in the listeners to call
			// stopSelfResult.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(startId));
			
			// QUEUE_ADD appends after current speech instead of interrupting it.
			int result = tts.speak(text, TextToSpeech.QUEUE_ADD, params);
			if (Log.IS_LOG) {
				Log.i(TAG, "speak result=" + result);
			}
		}
	}
	
	private class TTSInitListener implements TextToSpeech.OnInitListener{
		@Override
		public void onInit(int status) {
			if (Log.IS_LOG) {
				Log.i(TAG, "onInit status=" + status);
			}
			if (status == TextToSpeech.SUCCESS) {
				if (Log.IS_LOG) {
					Log.i(TAG, "Initilization SUCCESS tts=" + tts);
				}
				
		        if (tts != null) {
		        	int setListenerResult;
		        	// From API 15 the progress listener also reports errors; older levels only
		        	// have a completion callback.
		        	if (Build.VERSION.SDK_INT >= 15) {
		        		setListenerResult = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
							@Override
							public void onStart(String utteranceId) {
								if (Log.IS_LOG) {
									Log.i(TAG, "UtteranceProgressListener onStart utteranceId=" + utteranceId);
								}
							}
							
							@Override
							public void onError(String utteranceId) {
								if (Log.IS_LOG) {
									Log.i(TAG, "UtteranceProgressListener onError utteranceId=" + utteranceId);
								}
								// stopSelfResult stops the service only when the id is the most
								// recent start id, e.g. with starts 1 and 2 queued, the done for 1
								// leaves it running and the done for 2 stops it.
								stopSelfResult(Integer.parseInt(utteranceId));
							}
							
							@Override
							public void onDone(String utteranceId) {
								if (Log.IS_LOG) {
									Log.i(TAG, "UtteranceProgressListener onDone utteranceId=" + utteranceId);
								}
								stopSelfResult(Integer.parseInt(utteranceId));
							}
						});
		        	} else {
		        		setListenerResult = tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
							@Override
							public void onUtteranceCompleted(String utteranceId) {
								if (Log.IS_LOG) {
									Log.i(TAG, "OnUtteranceCompletedListener onUtteranceCompleted utteranceId=" + utteranceId);
								}
								stopSelfResult(Integer.parseInt(utteranceId));
							}
						});
		        	}
		        	
		        	if (Log.IS_LOG) {
						Log.e(TAG, "setListenerResult=" + setListenerResult);
					}
		            

		            // Every text that came before init is spoken under its own start id.
		            for (Map.Entry<Integer, String> next : mWaitingTexts.entrySet()) {
		            	speakOut(next.getValue(), next.getKey());
		            }
		            // Null marks the engine as ready, so later starts at the same rate go straight
		            // to speakOut.
		            mWaitingTexts = null;
		        }
			} else {
				if (Log.IS_LOG) {
					Log.e(TAG, "Initilization Failed!");
				}
			}
			
		}
	}	
	
	/**
	 * Each call delivers a new start command and therefore a new start id.
	 */
	public static void speak(Context context, float speechRate, String text) {
		if (Log.IS_LOG) {
			Log.i(TAG, "speak run service text=" + text);
		}
		
		Intent i = new Intent(context, TextToSpeachService.class);
		i.putExtra(SPEECH_RATE, speechRate);
		i.putExtra(TEXT, text);
		context.startService(i);
	}


}
