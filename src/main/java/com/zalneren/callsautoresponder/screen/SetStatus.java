/*
 * Base screen for scheduling a status as a profile: initialization lists the statuses of getType()
 * in a spinner, loads or builds currentProfile, then lets the subclass wire its time buttons and
 * duration. The spinner, the weekday toggles and the time and date pickers all write into
 * currentProfile and then call initStatusDescription, which works out the start text on a new
 * Profile built from it. Save runs set(): the subclass's cheakBeforeSave vets the profile, the
 * profiles table inserts or updates it, and StatusHandler.turnProfileOn is asked to turn it on. On
 * an empty status list no profile is built and Save is disabled.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Base of the screens that set a status's time. The user picks the status, its times, dates or
 * weekdays; Save checks them, stores the profile and hands it to StatusHandler, which runs it now
 * or at its time. Extras: profile_id (edit) and status_id (the status to show).
 */
public abstract class SetStatus extends BaseActivity {

	private static final String TAG = "SetStatus";

	/**
	 * Length of a new profile that is not type 2 or 4: 3,600,000 ms.
	 */
	private static final long HOUR = 60 * 60 * 1000L;
	/**
	 * A new profile of type 2 or 4 starts this far ahead, 600,000 ms after the current whole
	 * minute.
	 */
	private static final long SENDER_START_DELAY = 10 * 60 * 1000L;

	/**
	 * The profile being edited; set by initCurrentState, changed by every listener and stored by
	 * set().
	 */
	protected Profile currentProfile;
	/**
	 * Allocated by subclasses in their initView; its index is the same one used in hour_min and in
	 * the picker listeners.
	 */
	protected Button[] _time_buttons;
	/**
	 * Start and end of currentProfile as Time; toTime fills a missing one from today.
	 */
	protected Time startTime;
	protected Time endTime;
	/**
	 * Hour (element 0) and minute (element 1) for each time button index 0..3.
	 */
	protected int[][] hour_min = new int[4][2];
	protected DbHandler _dbHelper;

	protected Spinner _statuses;
	protected ArrayAdapter<Status> _statusesAdapter;
	protected CheckBox _repeatWeekly;
	protected TextView[] _weekDays;
	protected TextView _description;
	protected UiUtils _uiUtils;
	/**
	 * Read once from the device setting; it decides the button text and the picker clock.
	 */
	protected boolean is24Format;

	protected abstract int getTitleTextResId();

	protected abstract int getType();

	protected abstract void initTimeButtonListeners();

	/**
	 * False makes set() stop before anything is stored, so the screen stays open.
	 */
	protected abstract boolean cheakBeforeSave(Status shownStatus);

	/**
	 * Called by TimeClickListener with its button index; initStatusDescription runs right after.
	 */
	protected abstract void onTimeSetImpl(int index, int hourOfDay, int minute);

	/**
	 * The month is 0-based, as DatePickerDialog gives it; initStatusDescription runs right after.
	 */
	protected abstract void onDateSetImpl(int index, int year, int monthOfYear, int dayOfMonth);

	/**
	 * Called last in initialization with the shown status and the saved state, after
	 * currentProfile and the spinner selection are set.
	 */
	protected abstract void initDuration(Status status, Bundle savedInstanceState);

	protected abstract void showDate();

	/**
	 * The order matters: views and their listeners first, then the adapter, then currentProfile,
	 * then the selection that needs its status id, and only then the subclass hooks that read
	 * both. It returns true in both branches.
	 */
	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization type=" + getType());
		_dbHelper = DbHandler.getInstance(_context);
		_uiUtils = new UiUtils(_context);
		is24Format = DateFormat.is24HourFormat(_context);

		setContentView(getLayoutResId());
		initToolBar(getTitleTextResId(), R.drawable.ic_home_white, false);
		initView();

		// -1 when the extra is missing; initCurrentState uses it only when it builds a new
		// profile.
		int statusId = getIntent().getIntExtra("status_id", -1);
		ArrayList<Status> statuses = _dbHelper.getStatusesTbl().getStatusData(getType());
		if (statuses == null || statuses.isEmpty()) {
			findViewById(R.id.no_statuses).setVisibility(View.VISIBLE);
			_statuses.setVisibility(View.GONE);
			findViewById(R.id.btn_save).setEnabled(false);
			onEmptyStatusList();
			return true;
		}
		_statusesAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item, statuses);
		_statusesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_statuses.setAdapter(_statusesAdapter);

		initCurrentState(statusId, savedInstanceState);
		// Selects the status whose id matches the profile; no break, so with duplicate ids the
		// last match wins, and with no match the spinner keeps its default item.
		for (int i = 0; i < statuses.size(); i++) {
			if (statuses.get(i).getId() == currentProfile.getStatusId()) {
				_statuses.setSelection(i);
			}
		}
		_statuses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each pick rewrites the profile's status id and refreshes the description.
				currentProfile.setStatusId(_statusesAdapter.getItem(position).getId());
				initStatusDescription();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		initTimeButtonListeners();
		initDuration(getShownStatus(), savedInstanceState);
		initStatusDescription();
		return true;
	}

	/**
	 * Finds the views every set-time layout has; subclasses add theirs and allocate
	 * _time_buttons.
	 */
	protected void initView() {
		_statuses = (Spinner) findViewById(R.id.statuses);
		_repeatWeekly = (CheckBox) findViewById(R.id.repeat_weekly);
		_description = (TextView) findViewById(R.id.status_description);
		// Index 0 is Sunday through 6 Saturday; the same index is the day passed to the profile's
		// repeat-by-day calls.
		_weekDays = new TextView[7];
		_weekDays[0] = (TextView) findViewById(R.id.w0_sunday);
		_weekDays[1] = (TextView) findViewById(R.id.w1_monday);
		_weekDays[2] = (TextView) findViewById(R.id.w2_tuesday);
		_weekDays[3] = (TextView) findViewById(R.id.w3_wednesday);
		_weekDays[4] = (TextView) findViewById(R.id.w4_thursday);
		_weekDays[5] = (TextView) findViewById(R.id.w5_friday);
		_weekDays[6] = (TextView) findViewById(R.id.w6_saturday);
		for (int i = 0; i < 7; i++) {
			final int day = i;
			_weekDays[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Turning a day on switches the profile to weekday repeat (kind 2), which
					// clears monthly and yearly repeat; turning one off leaves the repeat kind as
					// it is.
					boolean repeat = !currentProfile.getRepeatByDay(day);
					if (repeat) {
						setRepeatType(2);
					}
					currentProfile.setRepeatByDay(day, repeat);
					_uiUtils.setDayOfWeekRepeated(_weekDays, day, repeat, false);
					initStatusDescription();
				}
			});
		}
		_repeatWeekly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				currentProfile.setIsRepeateWeekly(isChecked);
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes only when set() returns true.
				if (set()) {
					finish();
				}
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * No status of getType() exists: the time views are hidden.
	 */
	protected void onEmptyStatusList() {
	}

	/**
	 * Loads the edited profile, or makes a new one of the status: a responder from now for an
	 * hour, a sender in ten minutes.
	 */
	protected void initCurrentState(int status_id, Bundle savedInstanceState) {
		int profileId = getIntent().getIntExtra("profile_id", -1);
		// Edit mode loads the stored profile; if the id is missing or not found, a new profile is
		// built below.
		if (profileId >= 0) {
			currentProfile = _dbHelper.getProfilersTbl().getProfileById(profileId);
		}
		if (currentProfile == null) {
			// A new profile takes the status_id extra or, without it, the first listed status.
			int statusId = status_id >= 0 ? status_id : _statusesAdapter.getItem(0).getId();
			currentProfile = new Profile();
			currentProfile.setStatusId(statusId);
			currentProfile.setStatusType(getType());
			// Repeat kind 1, by date, as setRepeatType uses the value.
			currentProfile.setSenderType(1);
			// Current time cut to the whole minute, e.g. 12:34:56.789 becomes 12:34:00.000.
			long start = System.currentTimeMillis() / 60000 * 60000;
			// Types 2 and 4 get equal start and end ten minutes ahead (12:34 gives 12:44 to
			// 12:44); the others run from 12:34 to 13:34.
			if (getType() == 2 || getType() == 4) {
				start += SENDER_START_DELAY;
				currentProfile.setStartAndEnd(new long[] {start, start});
			} else {
				currentProfile.setStartAndEnd(new long[] {start, start + HOUR});
			}
		}
		startTime = toTime(currentProfile.getStartTime(), currentProfile.getStartTimeArr());
		endTime = toTime(currentProfile.getEndTime(), currentProfile.getEndTimeArr());
		if (Log.IS_LOG) Log.i(TAG, "initCurrentState " + currentProfile.descString());
	}

	/**
	 * A profile by weekdays may have no dates: its times are then taken on today.
	 */
	private static Time toTime(Time time, int[] hourMinute) {
		// A stored Time is returned as the same object.
		if (time != null) {
			return time;
		}
		Time now = Utils.getNowTime();
		if (hourMinute != null && hourMinute.length >= 2) {
			// Time.set takes second, minute, hour, day, month, year, so {9, 30} gives today at
			// 09:30:00; without two items the current time is returned.
			now.set(0, hourMinute[1], hourMinute[0], now.monthDay, now.month, now.year);
		}
		return now;
	}

	protected Status getShownStatus() {
		// Null before the adapter exists (an empty list) or when nothing is selected.
		if (_statusesAdapter == null || _statuses.getSelectedItemPosition() < 0) {
			return null;
		}
		return _statusesAdapter.getItem(_statuses.getSelectedItemPosition());
	}

	/**
	 * Shows the weekly repeat and the weekdays of currentProfile.
	 */
	protected void setRepeatData() {
		_uiUtils.initStatusRepeat(currentProfile, _repeatWeekly, _weekDays, false);
	}

	/**
	 * 1 by date, 2 by weekdays; the other kind's repeat is cleared.
	 */
	protected void setRepeatType(int type) {
		if (Log.IS_LOG) Log.i(TAG, "setRepeatType type=" + type);
		// Kind 1 clears weekly repeat and the weekdays in both profile and views; any other kind
		// clears monthly and yearly repeat. The kind is then stored as the profile's sender type.
		if (type == 1) {
			cleanRepeating();
		} else {
			currentProfile.setRepeatMonthly(false);
			currentProfile.setRepeatYearly(false);
		}
		currentProfile.setSenderType(type);
	}

	protected void cleanRepeating() {
		// Clears the weekly flag and all seven days in the profile and resets the checkbox and day
		// views to match.
		currentProfile.setIsRepeateWeekly(false);
		currentProfile.setRepeatByDays(false, false, false, false, false, false, false);
		_repeatWeekly.setChecked(false);
		_uiUtils.cleanDayOfWeekRepeated(_weekDays);
	}

	protected void onTimeClickImpl(int index) {
		// Hook run before each picker opens; here it only logs.
		if (Log.IS_LOG) Log.i(TAG, "onTimeClickImpl index=" + index);
	}

	/**
	 * Dates of the profile the description is built from; by weekdays, its next run.
	 */
	protected void setDateForInitStatusDescription(Profile descProfile) {
		// Takes element 0 of getProfileNextRunTime from now and writes that day as both start and
		// end date of the given profile, never of currentProfile when called from
		// initStatusDescription.
		Time next = Utils.getNowTime();
		next.set(Utils.getProfileNextRunTime(descProfile, System.currentTimeMillis())[0]);
		String date = Utils.getDateString(next.monthDay, next.month, next.year);
		descProfile.setStartDate(date);
		descProfile.setEndDate(date);
	}

	protected String getNullDescriptionString() {
		// Also the toast text when turning the profile on fails; subclasses may override it.
		return getString(R.string.status_run_in_past);
	}

	/**
	 * "Starts now", "Starts in ..." or getNullDescriptionString().
	 */
	protected void initStatusDescription() {
		Status status = getShownStatus();
		// Nothing to show without a selected status or a description view.
		if (status == null || _description == null) {
			return;
		}
		// A new Profile is used because setDateForInitStatusDescription rewrites its dates.
		Profile descProfile = new Profile(currentProfile);
		descProfile.setStatus(status);
		StringBuilder builder = new StringBuilder();
		int start;
		// Any runtime failure while working out the start blanks the description instead of
		// escaping into the listener that called it.
		try {
			setDateForInitStatusDescription(descProfile);
			start = Utils.getStartInString(_context, builder, descProfile, true, System.currentTimeMillis());
		} catch (RuntimeException e) {
			if (Log.IS_LOG) Log.e(TAG, "initStatusDescription " + descProfile.descString(), e);
			_description.setText("");
			return;
		}
		// getStartInString returns RUN_NOW, RUN_IN_PAST or another value; only the last case shows
		// the text it put into builder.
		if (start == Utils.RUN_NOW) {
			_description.setText(R.string.status_starts_now);
		} else if (start == Utils.RUN_IN_PAST) {
			_description.setText(getNullDescriptionString());
		} else {
			// Plain replace, not String.format: every %s in the resource becomes the builder's
			// text.
			_description.setText(getString(R.string.status_starts_in).replace("%s", builder.toString()));
		}
	}

	protected void initTimeDurationByTipe(int index) {
		// Shows hour_min[index] on its button and refreshes the description; index must fit both
		// arrays.
		_time_buttons[index].setText(Utils.getShowTimeString(hour_min[index][0], hour_min[index][1], is24Format));
		initStatusDescription();
	}

	protected void initSavedStatusTime(int index, int hour, int minute) {
		// Stores and shows a time for index without refreshing the description.
		hour_min[index][0] = hour;
		hour_min[index][1] = minute;
		_time_buttons[index].setText(Utils.getShowTimeString(hour, minute, is24Format));
	}

	protected String getReminingTime(int hour, int minute) {
		return Utils.getShowTimeString(hour, minute, is24Format);
	}

	/**
	 * Save: checks, stores the profile and turns it on. False keeps the screen open.
	 */
	protected boolean set() {
		Status status = getShownStatus();
		// No selected status: nothing is saved and the screen stays open.
		if (status == null) {
			return false;
		}
		// Status fields are taken from the spinner at save time, so the subclass check sees the
		// final choice.
		currentProfile.setStatusId(status.getId());
		currentProfile.setStatusType(getType());
		currentProfile.setStatus(status);
		if (!cheakBeforeSave(status)) {
			return false;
		}
		Utils.correctEndDay(currentProfile);
		// Id -1 marks a profile not yet stored: it is inserted and takes the new row id, and a
		// negative id keeps the screen open; otherwise the existing row is saved.
		if (currentProfile.getId() == -1) {
			int id = (int) _dbHelper.getProfilersTbl().createNewProfile(_context, currentProfile);
			if (id < 0) {
				return false;
			}
			currentProfile.setId(id);
		} else {
			_dbHelper.getProfilersTbl().save(_context, currentProfile);
		}
		if (Log.IS_LOG) Log.i(TAG, "set " + currentProfile.descString());
		// The profile stays stored when turning it on fails; the user gets the past-run text as a
		// toast and the screen still closes.
		if (!StatusHandler.turnProfileOn(_context, currentProfile.getId())) {
			Toast.makeText(_context, getNullDescriptionString(), Toast.LENGTH_LONG).show();
		}
		return true;
	}

	@Override
	protected void doPositiveClick(int id) {
		// OK on the empty sending list dialog opens that list for the shown status (-1 when none);
		// other dialogs go to BaseActivity.
		if (id == DlgStatic.EMPTY_SEND_LIST_DIALOG) {
			// the empty sending list: open it
			Status status = getShownStatus();
			Intent intent = new Intent(_context, EditContactList.class);
			intent.putExtra("status_id", status == null ? -1 : status.getId());
			intent.putExtra("list_type", ContactListsV2Tbl.LIST_TYPE_SENDING);
			startActivity(intent);
		} else {
			super.doPositiveClick(id);
		}
	}

	/**
	 * Reads the hour and minute of the Time it was given at each click, so the picker opens on
	 * that object's current values.
	 */
	protected class TimeClickListener implements View.OnClickListener {
		private final Context _listenerContext;
		private final int _index;
		private final Time _time;

		public TimeClickListener(Context context, int index, Time time) {
			_listenerContext = context;
			_index = index;
			_time = time;
		}

		@Override
		public void onClick(View v) {
			onTimeClickImpl(_index);
			new TimePickerDialog(_listenerContext, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					onTimeSetImpl(_index, hourOfDay, minute);
					initStatusDescription();
				}
			}, _time.hour, _time.minute, is24Format).show();
		}
	}

	/**
	 * Opens a date picker on the given Time's date; Time.month and the picker's month are both
	 * 0-based.
	 */
	protected class DayClickListener implements View.OnClickListener {
		private final Context _listenerContext;
		private final int _index;
		private final Time _time;

		public DayClickListener(Context context, int index, Time time) {
			_listenerContext = context;
			_index = index;
			_time = time;
		}

		@Override
		public void onClick(View v) {
			onTimeClickImpl(_index);
			new DatePickerDialog(_listenerContext, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					onDateSetImpl(_index, year, month, dayOfMonth);
					initStatusDescription();
				}
			}, _time.year, _time.month, _time.monthDay).show();
		}
	}
}
