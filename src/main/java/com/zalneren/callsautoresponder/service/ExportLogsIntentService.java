/*
 * Exports sent-message logs to a file on a background worker thread. exportGeneralLogs packs the
 * file name, detail flag, profile id and run id into an intent, and onHandleIntent reads them back
 * and passes them to the sending-messages table's export together with a LoadProgressListener.
 * That listener forwards progress and finish events to a single static UI listener, which callers
 * set and clear. A static volatile flag lets other code poll whether an export is running.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

public class ExportLogsIntentService extends IntentService {
	protected static final String TAG = "ExportLogsIntentService";
	private final static String ACTION_EXPORT_LOG = "export_log";
	private final static String EXTRA_FILE_NAME = "fileName";
	private final static String EXTRA_IS_DETAIL = "isDetailLog";
	
	private final static String EXTRA_PROFILE_ID = "profileId";
	private final static String EXTRA_RUN_ID = "runId";
	
	private Context mContext;
	/**
	 * Holds at most one UI listener, so adding a new one replaces the previous one.
	 */
	private static ProgressListener uiProgressListener;
	/**
	 * Volatile so that a reader on the UI thread sees the values written by the worker thread.
	 */
	private static volatile boolean inProgress = false;
	
	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public ExportLogsIntentService() {
		super("ExportLogsIntentService");
	}

	/**
	 * Creates the service with the given worker thread name.
	 * @param name - worker thread name.
	 */
	public ExportLogsIntentService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Log.IS_LOG) Log.i(TAG, "onHandleIntent action=" + action);
			if (ACTION_EXPORT_LOG.equals(action)) {
				inProgress = true;
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				boolean isDetails = intent.getBooleanExtra(EXTRA_IS_DETAIL, false);
				// The value -1 is returned when the intent carries no such extra.
				long profileId = intent.getLongExtra(EXTRA_PROFILE_ID, -1);
				int runId = intent.getIntExtra(EXTRA_RUN_ID, -1);
				if (Log.IS_LOG) Log.i(TAG, "exportSentLogs fileName=" + fileName + " isDetails=" + isDetails + " profileId=" + profileId + " runId=" + runId);
				DbHandler dbHandler = DbHandler.getInstance(mContext);
				dbHandler.getSendingMessagesTbl().exportSentLogs(fileName, isDetails, profileId, runId, new LoadProgressListener());
				if (Log.IS_LOG) Log.i(TAG, "exportSentLogs finished.");
			}
			// Cleared after any non-null intent, whatever its action.
			inProgress = false;
		}
	}
	
	public static boolean isInProgress() {
		if (Log.IS_LOG) Log.i(TAG, "inProgress=" + inProgress);
		return inProgress;
	}
	
	public static void addUiProgressListener(ProgressListener progressListener) {
		if (Log.IS_LOG) Log.i(TAG, "addUiProgressListener listener=" + progressListener);
		uiProgressListener = progressListener;
	}
	
	public static void removeUiProgressListener() {
		if (Log.IS_LOG) Log.i(TAG, "removeUiProgressListener");
		uiProgressListener = null;
	}
	
	private void notifyUiProgressListener(int persent) {
		// Copied to a local so that a removeUiProgressListener call between the null check and the
		// call cannot make the listener null.
		ProgressListener listener = uiProgressListener;
		if (listener != null) {
			listener.onProgress(persent);
		}
	}
	
	public static void exportGeneralLogs(final Context context, 
		final String fileName, final boolean isDetailLog, long profileId, int runId) {
		if (Log.IS_LOG) Log.i(TAG, "exportGeneralLogs");
		Intent intent = new Intent(context, ExportLogsIntentService.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_IS_DETAIL, isDetailLog);
		intent.putExtra(EXTRA_PROFILE_ID, profileId);
		intent.putExtra(EXTRA_RUN_ID, runId);
		intent.setAction(ACTION_EXPORT_LOG);
		context.startService(intent);
	}
	
	@Override
	public void onDestroy() {
		mContext = null;
		// A UI listener added before the service stopped gets no more events and must be added
		// again for the next export.
		uiProgressListener = null;
		super.onDestroy();
	}
	
	/**
	 * An inner class, so it can reach the service instance's notifyUiProgressListener.
	 */
	public class LoadProgressListener implements ProgressListener {

		@Override
		public void onProgress(int persent) {
			if (Log.IS_LOG) Log.i(TAG, "ProgressListener onProgress persent=" + persent);
			notifyUiProgressListener(persent);
		}

		@Override
		public void onFinish(int errorCode, String msg) {
			ProgressListener listener = uiProgressListener;
			if (listener != null) {
				listener.onFinish(errorCode, msg);
			}
			
		}
	}
}
