/*
 * Profile state is split across three places. The profile table holds the active, working and
 * run-id flags. Settings hold the current responder id, end time, counter and the silenced and
 * vibration flags, which survive restarts. A cached Profile is reloaded whenever the stored id
 * changes. An incoming event flows through respond, respondByProfile and needAnswer, then a row is
 * queued and handed to ResponseHadler. Start and end alarms return through AlarmReceiver to
 * onStartAlarm and onEndAlarm, and after a boot rearm rebuilds them from the table and settings.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.SubscriptionHandler;
import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.ProfilersTbl;
import com.zalneren.callsautoresponder.response.SendSmsService;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget;
import com.zalneren.callsautoresponder.widget.OneStatusWidget;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The responder hub. A responder (type 1) or keyword (type 3) profile that runs is the current
 * profile: its id, end time and reply counter are kept in settings, and every incoming call, SMS
 * or MMS goes through its reply rules. A sender (type 2) profile runs SenderService at its time.
 * Profiles start now or at their start alarm and stop at their end alarm (AlarmReceiver).
 */
public class StatusHandler extends Service {

	private static final String TAG = "StatusHandler";

	/**
	 * Actions for intents that start this service to turn the default profile on or off.
	 */
	public static final String ACTION_DEFAULT_ON = "com.zalneren.callsautoresponder.ACTION_DEFAULT_ON";
	public static final String ACTION_DEFAULT_OFF = "com.zalneren.callsautoresponder.ACTION_DEFAULT_OFF";

	/**
	 * Event kinds passed from the receivers through respond into needAnswer.
	 */
	static final int EVENT_CALL = 1;
	static final int EVENT_SMS = 2;
	static final int EVENT_MMS = 3;

	private static final String KEY_CURRENT_PROFILE_ID = "current_resp_profile_id";
	private static final String KEY_END_TIME = "responder_end_time";
	private static final String KEY_COUNTER = "respond_counter";
	private static final String KEY_SILENCED = "responder_silenced";
	private static final String KEY_VIBRATION_OFF = "responder_vibration_off";

	private static final long DAY = 24 * 60 * 60 * 1000L;
	/** An alarm may fire a little late; a start this much in the past still counts as now. */
	private static final long START_GRACE = 60 * 1000L;

	/** The current profile with its status, lists and message; reloaded when its id changes. */
	private static Profile _currentProfile;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action; the service just stops.
		String action = intent == null ? null : intent.getAction();
		if (Log.IS_LOG) Log.i(TAG, "onStartCommand action=" + action);
		if (ACTION_DEFAULT_ON.equals(action)) {
			turnDefaultOn(this);
		} else if (ACTION_DEFAULT_OFF.equals(action)) {
			turnDefaultOff(this);
		}
		// All work runs synchronously above. stopSelf(startId) stops the service only if no newer
		// start has arrived since.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	// ---------------------------------------------------------------- state

	public static int getCurrentRespProfileId(Context context) {
		// -1 means no responder is current.
		return SettingsHandler.getInstance(context).getIntFromSettings(KEY_CURRENT_PROFILE_ID, -1);
	}

	/**
	 * A sender (type 2) or a subscription message (type 4): sent to a list at its time.
	 */
	public static boolean isSenderType(int statusType) {
		return statusType == 2 || statusType == 4;
	}

	public static int getRespondCounter(Context context) {
		return SettingsHandler.getInstance(context).getIntFromSettings(KEY_COUNTER, 0);
	}

	/**
	 * Synchronized because receivers and the service share the cached profile.
	 */
	private static synchronized Profile getCurrentProfile(Context context) {
		int id = getCurrentRespProfileId(context);
		if (id < 0) {
			return null;
		}
		// Reloads when the cache was cleared or another profile became current. The true flag asks
		// for the profile together with its lists.
		if (_currentProfile == null || _currentProfile.getId() != id) {
			_currentProfile = DbHandler.getInstance(context).getProfile(id, true);
		}
		return _currentProfile;
	}

	public static synchronized void updateCurrentProfileByStatusId(Context context, int statusId) {
		Profile profile = getCurrentProfile(context);
		if (profile != null && profile.getStatusId() == statusId) {
			if (Log.IS_LOG) Log.i(TAG, "updateCurrentProfileByStatusId reload status " + statusId);
			// Clearing the cache makes the next getCurrentProfile load the edited status from the
			// database.
			_currentProfile = null;
		}
	}

	public static void incrementAndUpdateWidget(Context context, long sendingMsgId) {
		SendingMmsMessage msg = DbHandler.getInstance(context).getSendingMessagesTbl().getSendingMmsMessageById(sendingMsgId);
		Profile profile = getCurrentProfile(context);
		// Only replies of the current responder are counted. Sender runs and replies from other
		// profiles, such as keyword profiles, leave the counter unchanged.
		if (msg == null || profile == null || msg.getProfileId() != profile.getId()
				|| isSenderType(msg.getStatusType())) {
			return;
		}
		int counter = getRespondCounter(context) + 1;
		if (Log.IS_LOG) Log.i(TAG, "incrementAndUpdateWidget counter=" + counter);
		SettingsHandler.getInstance(context).saveInSettings(KEY_COUNTER, counter, true);
		if (profile.getStatus() != null) {
			NotificationHandler.getInstance(context).showStatusNotification(profile.getStatus().getName(), counter);
		}
		CallsAutoresponderWidget.updateWidget(context);
	}

	/**
	 * The current profile or a profile's state changed: the widgets and the profiles list show it.
	 */
	private static void onProfilesChanged(Context context) {
		CallsAutoresponderWidget.updateWidget(context);
		OneStatusWidget.updateWidget(context);
		SetProfile.refreshScreen();
	}

	// ---------------------------------------------------------------- turning profiles on and off

	/**
	 * Marks the profile active and starts it now or sets its start alarm. Returns false, and
	 * leaves it inactive, when it has no status or its time is over.
	 */
	public static boolean turnProfileOn(Context context, int profileId) {
		if (Log.IS_LOG) Log.i(TAG, "turnProfileOn profileId=" + profileId);
		ProfilersTbl profilersTbl = DbHandler.getInstance(context).getProfilersTbl();
		// Set active before startOrSchedule and rolled back if it cannot start.
		profilersTbl.setActive(profileId, true);
		boolean started = startOrSchedule(context, profileId);
		if (!started) {
			profilersTbl.setActive(profileId, false);
		}
		onProfilesChanged(context);
		return started;
	}

	public static void turnProfileOff(Context context, int profileId) {
		if (Log.IS_LOG) Log.i(TAG, "turnProfileOff profileId=" + profileId);
		DbHandler.getInstance(context).getProfilersTbl().setActive(profileId, false);
		removeProfile(context, profileId);
	}

	/**
	 * Stops the profile: its alarms are cancelled and, if it is the current one, the silenced
	 * ringer and vibration are restored and its "once only" list is cleared.
	 */
	public static void removeProfile(Context context, int profileId) {
		if (Log.IS_LOG) Log.i(TAG, "removeProfile profileId=" + profileId);
		AlarmReceiver.cancelProfileAlarms(context, profileId);
		stopProfile(context, profileId);
	}

	private static void stopProfile(Context context, int profileId) {
		DbHandler dbHandler = DbHandler.getInstance(context);
		// The working flag is cleared for any profile; the reset below happens only for the
		// current responder.
		dbHandler.getProfilersTbl().setWorking(profileId, false);
		if (profileId != getCurrentRespProfileId(context)) {
			onProfilesChanged(context);
			return;
		}
		// Fetched before the id is reset, since afterwards getCurrentProfile returns null and the
		// status id needed below would be lost.
		Profile profile = getCurrentProfile(context);
		SettingsHandler settings = SettingsHandler.getInstance(context);
		settings.saveInSettings(KEY_CURRENT_PROFILE_ID, -1, true);
		settings.saveInSettings(KEY_END_TIME, -1L, true);
		settings.saveInSettings(KEY_COUNTER, 0, true);
		synchronized (StatusHandler.class) {
			_currentProfile = null;
		}
		restoreSound(context);
		RingerVolumeControl.getInstance(context).stopNotification(false);
		MediaService.finishMediaPlayer(context);
		NotificationHandler.getInstance(context).cancelStatusNotification();
		if (profile != null) {
			// Clears the "once only" list of this status, so a later run answers the same numbers
			// again.
			dbHandler.getResponseListTbl().deleteByStatus(profile.getStatusId());
		}
		onProfilesChanged(context);
	}

	private static boolean startOrSchedule(Context context, int profileId) {
		Profile profile = DbHandler.getInstance(context).getProfile(profileId, false);
		if (profile == null || profile.getStatus() == null) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (isSenderType(profile.getStatusType())) {
			// The grace period lets a run due up to a minute ago start now. For example, if
			// 10:00:00 is handled at 10:00:40, after is 09:59:40, start is 10:00, which is not
			// after now, so it starts.
			long start = getNextRunTime(profile, now - START_GRACE);
			if (start < 0) {
				return false;
			}
			if (start <= now) {
				startSender(context, profile);
			} else {
				AlarmReceiver.setProfileAlarm(context, profileId, true, start);
			}
			return true;
		}
		// A default profile runs from now with no end (-1); others use their computed window.
		long[] window = profile.getIsDefault() ? new long[] {now, -1} : getResponderWindow(profile, now);
		if (window == null) {
			return false;
		}
		// Starts at once if the window is already open; otherwise the start alarm is set to the
		// window's start.
		if (window[0] <= now) {
			startResponder(context, profile, window[1]);
		} else {
			AlarmReceiver.setProfileAlarm(context, profileId, true, window[0]);
		}
		return true;
	}

	static void onStartAlarm(Context context, int profileId) {
		Profile profile = DbHandler.getInstance(context).getProfile(profileId, false);
		// An alarm for a profile turned off in the meantime is ignored.
		if (profile == null || !profile.isActive()) {
			return;
		}
		if (isSenderType(profile.getStatusType())) {
			// For a sender the alarm time is the run time, so it starts without re-checking. A
			// responder goes through startOrSchedule, which starts it or arms the next window, and
			// is deactivated if no window is left.
			startSender(context, profile);
		} else if (!startOrSchedule(context, profileId)) {
			DbHandler.getInstance(context).getProfilersTbl().setActive(profileId, false);
		}
	}

	static void onEndAlarm(Context context, int profileId) {
		DbHandler dbHandler = DbHandler.getInstance(context);
		Profile profile = dbHandler.getProfile(profileId, false);
		// Stopped first; stopProfile clears the working flag and, for the current responder, the
		// settings and ringer.
		stopProfile(context, profileId);
		if (profile == null) {
			return;
		}
		if (profile.isActive()) {
			// One second ahead, so the window that just ended is skipped and the next one is
			// found. For example, a daily 22:00 to 06:00 window handled at 06:00 returns the next
			// 22:00.
			long[] next = getResponderWindow(profile, System.currentTimeMillis() + 1000);
			if (next != null && (profile.hasRepeatByDays() || profile.hasRepeat())) {
				AlarmReceiver.setProfileAlarm(context, profileId, true, next[0]);
			} else {
				dbHandler.getProfilersTbl().setActive(profileId, false);
			}
		}
		// The alarm dialog is shown after stopping, whether or not the profile is still active.
		if (profile.getHasAlarm()) {
			Intent intent = new Intent(context, AlarmDialog.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	private static void startResponder(Context context, Profile profile, long endTime) {
		if (Log.IS_LOG) Log.i(TAG, "startResponder " + profile.descString() + " end=" + endTime);
		// Read before this profile's id is written to settings.
		int oldId = getCurrentRespProfileId(context);
		DbHandler.getInstance(context).getProfilersTbl().setWorking(profile.getId(), true);
		// An endTime of -1 means no end, so no end alarm is set.
		if (endTime > 0) {
			AlarmReceiver.setProfileAlarm(context, profile.getId(), false, endTime);
		}
		// A keyword profile only gets the working flag and its end alarm; it never becomes
		// current, so nothing is silenced and no counter is kept.
		if (profile.getStatusType() == 3) {
			// A keyword profile answers its keywords beside the current responder, which stays.
			onProfilesChanged(context);
			return;
		}
		// A different current responder is stopped first, which restores its ringer before the new
		// profile silences it again.
		if (oldId >= 0 && oldId != profile.getId()) {
			stopProfile(context, oldId);
		}
		SettingsHandler settings = SettingsHandler.getInstance(context);
		// Only a newly current profile resets the counter and silences; restarting the same
		// profile keeps both.
		if (oldId != profile.getId()) {
			settings.saveInSettings(KEY_COUNTER, 0, true);
			silence(context, getSettingsData(context, profile.getId()));
		}
		settings.saveInSettings(KEY_CURRENT_PROFILE_ID, profile.getId(), true);
		settings.saveInSettings(KEY_END_TIME, endTime, true);
		// The cache is cleared so the next read loads the new current profile with its lists.
		synchronized (StatusHandler.class) {
			_currentProfile = null;
		}
		NotificationHandler.getInstance(context).showStatusNotification(profile.getStatus().getName(), getRespondCounter(context));
		onProfilesChanged(context);
	}

	private static void startSender(Context context, Profile profile) {
		if (Log.IS_LOG) Log.i(TAG, "startSender " + profile.descString());
		ProfilersTbl profilersTbl = DbHandler.getInstance(context).getProfilersTbl();
		profilersTbl.setWorking(profile.getId(), true);
		// A new run id keeps this run's queued rows separate from earlier runs; ResponseHadler
		// finishes runs by profile id and run id.
		profilersTbl.incrementRunId(profile.getId());
		SenderService.startSending(context, profile.getId(), System.currentTimeMillis());
		onProfilesChanged(context);
	}

	/**
	 * Ends a sender run: a repeating profile gets the alarm of its next run, a one-off one is
	 * turned off. Only a working profile is finished, so a second call does nothing.
	 */
	public static void finishWorkingProfile(Context context, int profileId, int code) {
		DbHandler dbHandler = DbHandler.getInstance(context);
		Profile profile = dbHandler.getProfile(profileId, false);
		if (Log.IS_LOG) Log.i(TAG, "finishWorkingProfile profileId=" + profileId + " code=" + code);
		if (profile == null || !profile.isWorkingNow()) {
			return;
		}
		// A non-sender profile is simply stopped.
		if (!isSenderType(profile.getStatusType())) {
			stopProfile(context, profileId);
			return;
		}
		dbHandler.getProfilersTbl().setWorking(profileId, false);
		NotificationHandler.getInstance(context).cancelSenderNotification();
		long next = -1;
		if (profile.isActive() && (profile.hasRepeat() || profile.hasRepeatByDays())) {
			// Searching from a minute ahead skips the run that just ended. For example, for a
			// daily 10:00 run ending at 10:02, after is 10:03, so the next run is tomorrow at
			// 10:00.
			next = getNextRunTime(profile, System.currentTimeMillis() + START_GRACE);
		}
		if (next > 0) {
			AlarmReceiver.setProfileAlarm(context, profileId, true, next);
		} else {
			// No next run, or an inactive or non-repeating profile, leaves it turned off.
			dbHandler.getProfilersTbl().setActive(profileId, false);
		}
		onProfilesChanged(context);
	}

	private static void turnDefaultOn(Context context) {
		DbHandler dbHandler = DbHandler.getInstance(context);
		int id = dbHandler.getProfilersTbl().getDefaultProfileId();
		if (id < 0) {
			// With no default profile yet, one is created and its id used; a negative id leaves
			// nothing turned on.
			id = (int) DbHandler.initDefaultBusyProfile(context, dbHandler.getDb());
		}
		if (id >= 0) {
			turnProfileOn(context, id);
		}
	}

	private static void turnDefaultOff(Context context) {
		int id = DbHandler.getInstance(context).getProfilersTbl().getDefaultProfileId();
		if (id >= 0) {
			// The default profile is deactivated, and whichever responder is current is removed,
			// whether it is the default or not.
			DbHandler.getInstance(context).getProfilersTbl().setActive(id, false);
		}
		int currentId = getCurrentRespProfileId(context);
		if (currentId >= 0) {
			removeProfile(context, currentId);
		}
	}

	/**
	 * Re-arms the active profiles when the app starts, once the main thread is free: alarms do not
	 * outlive a reboot.
	 */
	public static void rearmProfiles(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				rearm(context);
			}
		});
	}

	private static void rearm(Context context) {
		DbHandler dbHandler = DbHandler.getInstance(context);
		ProfilersTbl profilersTbl = dbHandler.getProfilersTbl();
		int currentId = getCurrentRespProfileId(context);
		long now = System.currentTimeMillis();
		if (currentId >= 0) {
			long endTime = SettingsHandler.getInstance(context).getLongFromSettings(KEY_END_TIME, -1L);
			// If the stored end passed while the device was off, the profile is ended as the alarm
			// would have done. Otherwise its end alarm is set again; -1 means no end.
			if (endTime > 0 && endTime <= now) {
				onEndAlarm(context, currentId);
			} else if (endTime > 0) {
				AlarmReceiver.setProfileAlarm(context, currentId, false, endTime);
			}
		}
		// Senders that are active but not running yet; type 4 profiles are added to this list in
		// the loop.
		ArrayList<Profile> senders = profilersTbl.getActiveNotWorkingYetSenderProfilers();
		for (Profile profile : profilersTbl.getAllProfiles()) {
			// Subscription messages are sent as the senders are.
			if (profile.getStatusType() == 4 && profile.isActive() && !profile.isWorkingNow() && !profile.getIsTemporary()) {
				senders.add(profile);
			}
			boolean isResponder = profile.getStatusType() == 1 || profile.getStatusType() == 3;
			// The current id is read again on each pass, because startOrSchedule may have made a
			// profile current earlier in the loop.
			if (profile.isActive() && !profile.getIsTemporary() && isResponder
					&& profile.getId() != getCurrentRespProfileId(context)) {
				// A running responder is not displaced by another whose window is open too.
				long[] window = getResponderWindow(profile, now);
				// Only a type 1 profile whose window is already open is skipped. A keyword profile
				// still starts beside the current responder, and a later window is still armed.
				if (profile.getStatusType() == 1 && window != null && window[0] <= now && getCurrentRespProfileId(context) >= 0) {
					continue;
				}
				if (!startOrSchedule(context, profile.getId())) {
					profilersTbl.setActive(profile.getId(), false);
				}
			}
		}
		// Senders are started or scheduled after the responders.
		for (Profile profile : senders) {
			if (!startOrSchedule(context, profile.getId())) {
				profilersTbl.setActive(profile.getId(), false);
			}
		}
		// A run cut short by the restart goes on with its waiting messages.
		if (profilersTbl.hasWorkingNow(2) || profilersTbl.hasWorkingNow(4)) {
			SendSmsService.sendSmsArr(context);
		}
	}

	// ---------------------------------------------------------------- schedule

	/**
	 * The first run of a sender at or after the given time, or -1 when there is none.
	 */
	static long getNextRunTime(Profile profile, long after) {
		// Starts at the start time on the day of after. Eight steps cover that day plus a full
		// week, so the same weekday a week later is still found. DAY_OF_WEEK - 1 maps Sunday to
		// Saturday onto 0 to 6. For example, with Monday and Wednesday at 08:00 and after set to
		// Wednesday 09:00, the result is next Monday at 08:00.
		if (profile.hasRepeatByDays()) {
			Calendar cal = getDayAt(after, profile.getStartTimeArr());
			for (int i = 0; i < 8; i++) {
				if (profile.getRepeatByDay(cal.get(Calendar.DAY_OF_WEEK) - 1) && cal.getTimeInMillis() >= after) {
					return cal.getTimeInMillis();
				}
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			return -1;
		}
		long start = profile.getStartTimeMillis();
		if (start < 0) {
			return -1;
		}
		// The first matching repeat flag wins, checked in order: monthly, yearly, weekly. With
		// none set, the profile is a one-off.
		int field = profile.getRepeatMonthly() ? Calendar.MONTH
				: profile.getRepeatYearly() ? Calendar.YEAR
				: profile.getRepeateWeekly() ? Calendar.WEEK_OF_YEAR : -1;
		if (field < 0) {
			// A one-off run that is already past gives -1.
			return start >= after ? start : -1;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start);
		// Steps from the first start until it reaches after. For example, weekly from the 1st with
		// after on the 10th gives the 8th, then the 15th.
		while (cal.getTimeInMillis() < after) {
			cal.add(field, 1);
		}
		return cal.getTimeInMillis();
	}

	/**
	 * {start, end} of the responder's window that is running at the given time or comes next;
	 * end is -1 when the profile has no end. Null when no window is left.
	 */
	static long[] getResponderWindow(Profile profile, long now) {
		if (profile.hasRepeatByDays()) {
			// Starts a day back so an overnight window begun yesterday is still found as running.
			// For example, 22:00 to 06:00 checked at 02:00 finds yesterday's window. Nine steps
			// cover yesterday, today and a week.
			Calendar cal = getDayAt(now - DAY, profile.getStartTimeArr());
			for (int i = 0; i < 9; i++) {
				if (profile.getRepeatByDay(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
					long start = cal.getTimeInMillis();
					long end = getDayAt(start, profile.getEndTimeArr()).getTimeInMillis();
					// An end at or before the start belongs to the next day.
					if (end <= start) {
						end += DAY;
					}
					// The first window whose end lies ahead is returned, even if it has not
					// started yet.
					if (end > now) {
						return new long[] {start, end};
					}
				}
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			return null;
		}
		long start = profile.getStartTimeMillis();
		long end = profile.getEndTimeMillis();
		// A fixed window that has already ended leaves nothing.
		if (end > 0 && end <= now) {
			return null;
		}
		// A profile with no start runs from now.
		return new long[] {start < 0 ? now : start, end};
	}

	/**
	 * Keeps the date of the given time and sets the hour and minute, with seconds cleared.
	 */
	private static Calendar getDayAt(long day, int[] hourMinute) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(day);
		cal.set(Calendar.HOUR_OF_DAY, hourMinute[0]);
		cal.set(Calendar.MINUTE, hourMinute[1]);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	// ---------------------------------------------------------------- ringer

	private static void silence(Context context, SettingsHandler.Data data) {
		SettingsHandler settings = SettingsHandler.getInstance(context);
		// The volume of each stream is saved before it is silenced. The flags go to settings so
		// restoreSound knows, even after a restart, what to undo.
		if (data.needSilent) {
			RingerVolumeControl ringer = RingerVolumeControl.getInstance(context);
			for (int stream : new int[] {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION}) {
				ringer.setSilenceVolume(context, stream, ringer.getVolumeAndSave(context, stream));
			}
			settings.saveInSettings(KEY_SILENCED, true, true);
		}
		if (data.needVibrateOff) {
			VibrationControl vibration = VibrationControl.getInstance(context);
			vibration.saveModeBeforeChanges();
			vibration.setVibrationOff(context);
			settings.saveInSettings(KEY_VIBRATION_OFF, true, true);
		}
	}

	private static void restoreSound(Context context) {
		SettingsHandler settings = SettingsHandler.getInstance(context);
		// Only what silence changed is restored, and each flag is cleared afterwards so a second
		// call does nothing.
		if (settings.getBooleanFromSettings(KEY_SILENCED, false)) {
			RingerVolumeControl ringer = RingerVolumeControl.getInstance(context);
			ringer.restoreVolume(context, AudioManager.STREAM_RING);
			ringer.restoreVolume(context, AudioManager.STREAM_NOTIFICATION);
			settings.saveInSettings(KEY_SILENCED, false, true);
		}
		if (settings.getBooleanFromSettings(KEY_VIBRATION_OFF, false)) {
			VibrationControl.getInstance(context).restoreVibration(context);
			settings.saveInSettings(KEY_VIBRATION_OFF, false, true);
		}
	}

	// ---------------------------------------------------------------- reply pipeline

	public static void mmsAction(Context context, String from) {
		if (Log.IS_LOG) Log.i(TAG, "mmsAction from=" + from);
		// An MMS sender comes as "+15551234/TYPE=PLMN".
		if (from != null && from.indexOf('/') > 0) {
			from = from.substring(0, from.indexOf('/'));
		}
		respond(context, from, EVENT_MMS, null, false);
	}

	static void smsAction(Context context, String from, String text) {
		if (Log.IS_LOG) Log.i(TAG, "smsAction from=" + from);
		// Subscription keywords are checked on every SMS, before any reply.
		SubscriptionHandler.checkSubscribeKeywords(context, from, text);
		respond(context, from, EVENT_SMS, text, false);
	}

	static void callAction(Context context, String number, boolean answered) {
		if (Log.IS_LOG) Log.i(TAG, "callAction number=" + number + " answered=" + answered);
		respond(context, number, EVENT_CALL, null, answered);
	}

	/**
	 * Synchronized so two events cannot interleave the once-only check and the queueing of a
	 * reply.
	 */
	private static synchronized void respond(Context context, String number, int event, String text, boolean answered) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		DbHandler dbHandler = DbHandler.getInstance(context);
		// A running keyword profile answers an SMS that holds one of its keywords.
		if (event != EVENT_CALL && !TextUtils.isEmpty(text)) {
			// Splits on runs of characters that are neither letters nor digits; "Stop, please!"
			// gives "Stop" and "please". An empty first piece from leading punctuation is skipped.
			for (String word : text.split("[^\\p{L}\\p{N}]+")) {
				if (TextUtils.isEmpty(word)) {
					continue;
				}
				for (Profile keywordProfile : dbHandler.getProfilersTbl().getWorkingProfilersByKeyword(word)) {
					// The first matching keyword profile ends respond, even if its reload fails,
					// so the current responder does not also reply.
					if (keywordProfile.getStatusType() == 3 && hasKeyword(keywordProfile.getStatus(), word)) {
						Profile profile = dbHandler.getProfile(keywordProfile.getId(), true);
						if (profile != null) {
							respondByProfile(context, profile, number, event, answered, word);
						}
						return;
					}
				}
			}
		}
		Profile profile = getCurrentProfile(context);
		// Only a responder of type 1 answers events that no keyword profile took.
		if (profile == null || profile.getStatusType() != 1) {
			if (Log.IS_LOG) Log.i(TAG, "respond: no responder is running");
			return;
		}
		respondByProfile(context, profile, number, event, answered, "");
	}

	private static boolean hasKeyword(Status status, String word) {
		if (status == null || TextUtils.isEmpty(status.getKeyWords())) {
			return false;
		}
		for (String keyword : status.getKeyWords().split(",")) {
			if (keyword.trim().equalsIgnoreCase(word)) {
				return true;
			}
		}
		return false;
	}

	private static void respondByProfile(Context context, Profile profile, String number, int event,
			boolean answered, String keyword) {
		Status status = profile.getStatus();
		if (status == null) {
			return;
		}
		DbHandler dbHandler = DbHandler.getInstance(context);
		SettingsHandler.Data data = getSettingsData(context, profile.getId());
		// Looked up once and used both by the personalized-only rule and for choosing the message.
		ContactData personalized = findContact(context, status.getList(ContactListsV2Tbl.LIST_TYPE_PERSONALIZED), number);
		if (!needAnswer(context, status, data, number, event, answered, personalized)) {
			return;
		}
		Message message = null;
		// A personalized contact's own message takes precedence over the status message.
		if (personalized != null && personalized.getMessageId() > 0) {
			message = dbHandler.getMessagesTbl().getMessageById(personalized.getMessageId());
		}
		if (message == null) {
			message = dbHandler.getMessagesTbl().getMessageById(status.getMsgId());
		}
		if (message == null) {
			if (Log.IS_LOG) Log.i(TAG, "respond: status " + status.getId() + " has no message");
			return;
		}
		String lookup = ContactsHandler.getInstance(context).getContactLookup(number);
		long sendingId = dbHandler.getSendingMessagesTbl().addForSending(profile.getId(), profile.getRunId(),
				status.getType(), status.getName(), lookup, message.getType(), number, message.getId(), keyword);
		if (Log.IS_LOG) Log.i(TAG, "respond to " + number + " sendingId=" + sendingId);
		// A negative id means the row was not added, so nothing is recorded or sent.
		if (sendingId < 0) {
			return;
		}
		// Recorded so the "once only" rule can skip this number until the profile stops.
		dbHandler.getResponseListTbl().insertResponse(number, status.getId());
		ResponseHadler.sendResponse(context, sendingId, message.getType());
		if (data.needTextToSpeech) {
			TextToSpeachService.speak(context, data.speechRate, message.getMessageText());
		}
	}

	/**
	 * The profile's reply rules, in order: calls only / SMS only, answered calls, block list,
	 * number length, emergency list, contacts only / non-contacts only, personalized only, once
	 * only.
	 */
	private static boolean needAnswer(Context context, Status status, SettingsHandler.Data data, String number,
			int event, boolean answered, ContactData personalized) {
		String reason = null;
		// Counts only digits; "+1 (555) 123" gives 7.
		int digits = number.replaceAll("\\D", "").length();
		// The first rule that fails decides; the order matters only for the logged reason.
		if (event == EVENT_CALL && data.onlySms) {
			reason = "SMS only";
		} else if (event != EVENT_CALL && data.onlyCalls) {
			reason = "calls only";
		} else if (event == EVENT_CALL && answered && !data.evenAnswered) {
			reason = "answered call";
		} else if (isBlocked(status.getBlockList(), number)) {
			reason = "block list";
		} else if ((data.shorterDigits > 0 && digits < data.shorterDigits)
				|| (data.longerDigits > 0 && digits > data.longerDigits)) {
			reason = "number length";
		} else if (data.notReplayEmergency && findContact(context, status.getList(ContactListsV2Tbl.LIST_TYPE_EMERGENCY), number) != null) {
			reason = "emergency list";
		} else if ((data.onlyContacts || data.onlyNonContacts)
				&& ContactsHandler.getInstance(context).isContactExist(number) != data.onlyContacts) {
			reason = data.onlyContacts ? "not a contact" : "a contact";
		} else if (data.onlyPersonilized && personalized == null) {
			reason = "not personalized";
		} else if (data.onlyOnce && DbHandler.getInstance(context).getResponseListTbl().isRespond(number, status.getId())) {
			reason = "answered once";
		}
		if (reason != null) {
			if (Log.IS_LOG) Log.i(TAG, "no answer to " + number + ": " + reason);
			return false;
		}
		return true;
	}

	private static boolean isBlocked(ArrayList<BlockData> blockList, String number) {
		if (blockList == null) {
			return false;
		}
		for (BlockData block : blockList) {
			if (block.getBlockType() == BlockData.BLOCK_TYPE_SINGLE) {
				// PhoneNumberUtils.compare tolerates formatting differences between the stored and
				// incoming numbers.
				if (PhoneNumberUtils.compare(block.getPhone(), number)) {
					return true;
				}
			} else if (block.getBlockType() == BlockData.BLOCK_TYPE_RANGE) {
				try {
					// BigInteger compares numbers of any length without overflow. A bound or
					// number with no digits throws NumberFormatException, and that block is
					// skipped.
					BigInteger value = new BigInteger(CallsAutoresponderApplication.geIntarnationalFormattedPhoneNumber(number).replaceAll("\\D", ""));
					if (value.compareTo(new BigInteger(block.getStartRange().replaceAll("\\D", ""))) >= 0
							&& value.compareTo(new BigInteger(block.getEndRange().replaceAll("\\D", ""))) <= 0) {
						return true;
					}
				} catch (NumberFormatException e) {
					if (Log.IS_LOG) Log.i(TAG, "isBlocked bad range " + block);
				}
			}
		}
		return false;
	}

	private static ContactData findContact(Context context, ArrayList<ContactData> list, String number) {
		if (list == null) {
			return null;
		}
		ContactsHandler contactsHandler = ContactsHandler.getInstance(context);
		for (ContactData contact : list) {
			// Returns the first list entry whose contact has this number.
			if (contactsHandler.isContactHasNumber(contact.getContactId(), number)) {
				return contact;
			}
		}
		return null;
	}

	private static SettingsHandler.Data getSettingsData(Context context, int profileId) {
		SettingsHandler.Data data = DbHandler.getInstance(context).getSettingsTbl().getData(profileId);
		if (data == null) {
			// A profile without its own settings row falls back to row -10, and then to defaults.
			data = DbHandler.getInstance(context).getSettingsTbl().getData(-10L);
		}
		return data == null ? new SettingsHandler.Data() : data;
	}

	// ---------------------------------------------------------------- resend

	public static void resendErrorMessages(Context context, long profileId, int runId) {
		// The working flag is set before resending, because finishWorkingProfile only finishes a
		// working profile and would otherwise ignore the end of the resent run.
		setSenderWorking(context, profileId);
		SenderService.resendErrorMessages(context, profileId, runId);
	}

	public static void resendOneErrorMessage(Context context, int sentId, long profileId) {
		setSenderWorking(context, profileId);
		SenderService.resendErrorMessages(context, sentId);
	}

	private static void setSenderWorking(Context context, long profileId) {
		DbHandler dbHandler = DbHandler.getInstance(context);
		Profile profile = dbHandler.getProfilersTbl().getProfileById(profileId);
		if (profile != null && isSenderType(profile.getStatusType())) {
			// Only sender types are marked working.
			dbHandler.getProfilersTbl().setWorking((int) profileId, true);
		}
	}
}
