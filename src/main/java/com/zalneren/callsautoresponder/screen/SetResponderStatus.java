/*
 * Edits a responder status by filling in the hooks of SetStatus for four buttons: from time, to
 * time, start date and end date. Picker results go into startTime and endTime and into
 * currentProfile, and the date labels are redrawn afterwards. Clicking a date button on a profile
 * whose sender type isn't 1 first clears repeating and switches the profile to type 1. A type 1
 * profile can then be saved only when its start instant is strictly before its end instant. The
 * alarm checkbox is shown only when UiConst.getCanSetAlarm allows it, and initCurrentState syncs
 * it after the superclass call.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class SetResponderStatus extends SetStatus{

	protected static String TAG = "SetResponderStatus";
	
	/**
	 * Slots in _time_buttons. The same value is handed to each click listener and comes back as
	 * the index argument. The two time slots are also used as rows of hour_min in onTimeSetImpl.
	 */
	protected static final int INDEX_RESP_FROM_TIME = 0;
	protected static final int INDEX_RESP_TO_TIME = 1;
	
	protected static final int INDEX_RESP_START_DATE = 2;
	protected static final int INDEX_RESP_END_DATE = 3;
	
	protected View _showResponderTimes;
	protected View _showSetAlarm;
	
	protected CheckBox _hasAlarm;

    @Override
    protected int getLayoutResId() {
    	return R.layout.set_responder_status;
    }
    @Override
    protected int getTitleTextResId() {
    	return R.string.set_responder_title;
    }
    
    @Override
    protected int getType() {
    	return 1;
    }
    
    @Override
    protected void initView() {
    	super.initView();
    	_showResponderTimes = findViewById(R.id.responder_type_data);
    	_showSetAlarm = findViewById(R.id.alarm_sttings);
    	_hasAlarm = (CheckBox)findViewById(R.id.set_alarm);
    	// The listener is attached only when alarms are allowed. Otherwise the checkbox stays in
    	// the layout, hidden, and initCurrentState still sets its checked state.
    	if(UiConst.getCanSetAlarm(_context)){
    		_showSetAlarm.setVisibility(View.VISIBLE);
    		_hasAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes straight into currentProfile, so the setChecked call in
					// initCurrentState also fires this listener whenever it changes the state.
					currentProfile.setHasAlarm(isChecked);
				}
			});
    	}else{
    		_showSetAlarm.setVisibility(View.GONE);
    	}
    	
    	// Sized 4 to match indices 0 to 3. initTimeButtonListeners and showDate index into this
    	// array, so it has to exist before either of them runs.
    	_time_buttons = new Button[4];
        _time_buttons[INDEX_RESP_FROM_TIME] = (Button) findViewById(R.id.from_time);
        _time_buttons[INDEX_RESP_TO_TIME] = (Button) findViewById(R.id.to_time);
        _time_buttons[INDEX_RESP_START_DATE] = (Button) findViewById(R.id.start_date);
        _time_buttons[INDEX_RESP_END_DATE] = (Button) findViewById(R.id.end_date);
    }
    
    @Override
    protected void initTimeButtonListeners()
    {
    	 // The start buttons edit startTime and the end buttons edit endTime, so a date pick and a
    	 // time pick on the same side change the same instant.
    	 _time_buttons[INDEX_RESP_FROM_TIME].setOnClickListener(
                 new TimeClickListener(_context, INDEX_RESP_FROM_TIME, startTime));
    	 _time_buttons[INDEX_RESP_TO_TIME].setOnClickListener(
                 new TimeClickListener(_context, INDEX_RESP_TO_TIME, endTime));
    	 
    	 _time_buttons[INDEX_RESP_START_DATE].setOnClickListener(
    			 new DayClickListener(_context, INDEX_RESP_START_DATE, startTime));

         _time_buttons[INDEX_RESP_END_DATE].setOnClickListener(
        		 new DayClickListener(_context, INDEX_RESP_END_DATE, endTime));
    }
    
    @Override
    protected boolean cheakBeforeSave(com.zalneren.callsautoresponder.data.Status shownStatus)
	{
		boolean res = false;
		
		// Only type 1 profiles are checked. For example, a start of 10:00 and an end of 09:00 on
		// the same day gives start millis >= end millis, so the dialog is shown and false is
		// returned. Equal instants are rejected too.
		if(currentProfile.getSenderType() == 1 
				&& currentProfile.getStartTimeMillis() >= currentProfile.getEndTimeMillis())
		{
			AlertDialogFragment.newInstance(DlgStatic.END_DATE_AFTER_START_DIALOG,
					R.string.error, R.string.dialog_end_time_after_start, R.string.btn_close, 0).show(
							getSupportFragmentManager(), "alertdialog");
		}
		else
		{
			res = true;
		}
		return res;
	}
    
    @Override
    protected void onTimeClickImpl(int index)
    {
    	if(Log.IS_LOG) Log.i(TAG, "onTimeClickImpl index=" + index);
    	super.onTimeClickImpl(index);
     	// The superclass runs first. Only the date buttons convert a profile of another sender
     	// type to type 1; the time buttons never change the type.
     	if((index == INDEX_RESP_START_DATE || index == INDEX_RESP_END_DATE) && currentProfile.getSenderType() != 1)
    	{
    		cleanRepeating();
    		currentProfile.setSenderType(1);
    	}
    }
    
    protected void onTimeSetImpl(int index, int hourOfDay, int minute)
    {
    	// A negative index is ignored entirely: nothing is logged, stored or recalculated.
    	if(index >= 0){
    		if(Log.IS_LOG) 
        		Log.i(TAG, "onTimeSet index="+index+" time="+hourOfDay+":"+minute);
    		hour_min[index][0] = hourOfDay;
    		hour_min[index][1] = minute;
    		
	        if (index == INDEX_RESP_FROM_TIME) 
	        {
	            // Keeps the day, month and year of startTime, replaces the hour and minute, and
	            // zeroes the seconds. The profile keeps the same value as a string.
	            startTime.set(0, minute, hourOfDay, startTime.monthDay, startTime.month, startTime.year);
	            currentProfile.setStartTime(Utils.getTimeString(hourOfDay,minute));
	        } 
	        else 
	        if (index == INDEX_RESP_TO_TIME) 
	        {
	            endTime.set(0, minute, hourOfDay, endTime.monthDay, endTime.month, endTime.year);
	            currentProfile.setEndTime(Utils.getTimeString(hourOfDay,minute));
	        }
	        // Called after both the profile and the Time object are updated, for either time
	        // index.
	        initTimeDurationByTipe(index);
    	}
    }
    
    protected void onDateSetImpl(int index, int year, int monthOfYear, int dayOfMonth)
    {
    	if(Log.IS_LOG) 
    		Log.i(TAG, "onDateSet index="+index+" : "+year+" "+monthOfYear+" "+dayOfMonth);
    	// monthOfYear is passed unchanged both to the stored date string and to the Time object.
    	if(index == INDEX_RESP_START_DATE)
        {
    		currentProfile.setStartDate(Utils.getDateString(dayOfMonth, monthOfYear, year));
    		startTime.set(0, startTime.minute, startTime.hour, dayOfMonth, monthOfYear, year);
        } 
        else 
        if(index == INDEX_RESP_END_DATE)
        {
        	currentProfile.setEndDate(Utils.getDateString(dayOfMonth, monthOfYear, year));
        	endTime.set(0, endTime.minute, endTime.hour, dayOfMonth, monthOfYear, year);
        }
        // Runs for any index, so both date labels are redrawn even when neither one changed.
        showDate();
    }
    
    protected void setDateForInitStatusDescription(Profile descProfile)
	{
    	// Type 1 profiles supply their own start and end dates to the description; every other
    	// type defers to the superclass.
    	if(currentProfile.getSenderType() == 1){
			descProfile.setStartDate(currentProfile.getStartDate());
			descProfile.setEndDate(currentProfile.getEndDate());
    	}else{
    		super.setDateForInitStatusDescription(descProfile);
    	}
	}
    
    @Override
    protected void onEmptyStatusList()
    {
    	// With no statuses to edit, the whole time and date section is hidden.
    	_showResponderTimes.setVisibility(View.GONE);
    }
    @Override
	protected void initDuration(com.zalneren.callsautoresponder.data.Status status, Bundle savedInstanceState)
	{
		if(Log.IS_LOG) Log.i(TAG, "initDuration startTime hour="+startTime.hour+" minute="+startTime.minute
		   +" endTime hour="+endTime.hour+" minute="+endTime.minute);
		// Relies on startTime and endTime already holding the status times. Their hours and
		// minutes are pushed into the from and to slots, then the repeat data and the date labels
		// are refreshed.
		initSavedStatusTime(INDEX_RESP_FROM_TIME, startTime.hour, startTime.minute);
        initSavedStatusTime(INDEX_RESP_TO_TIME, endTime.hour, endTime.minute);
        setRepeatData();
        showDate();
	}
    
    @Override
    protected void showDate()
    {
    	if(Log.IS_LOG) Log.i(TAG, "showDate");
    	_time_buttons[INDEX_RESP_START_DATE].setText(Utils.getDateStringForDisplay(startTime.monthDay, startTime.month, startTime.year));
    	_time_buttons[INDEX_RESP_END_DATE].setText(Utils.getDateStringForDisplay(endTime.monthDay, endTime.month, endTime.year));
    }
    @Override
    protected void initCurrentState(int status_id, Bundle savedInstanceState)
    {
    	super.initCurrentState(status_id, savedInstanceState);
    	// Runs after super.initCurrentState, which is where currentProfile is expected to have
    	// been set.
    	_hasAlarm.setChecked(currentProfile.getHasAlarm());
    }
}
