/*
 * Edits a sender status, which fires at a single moment. One date button and one time button are
 * both bound to startTime, and picking a time writes the same string to the profile's start and
 * end times. Clicking the date button on a profile whose sender type isn't 1 clears repeating and
 * switches it to type 1. The none, monthly and yearly radio group writes the repeat flags;
 * choosing monthly or yearly sets repeat type 1, and repeat type 2 resets the group to none.
 * Saving is allowed only when the status has at least one contact in its sending list.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.ContactListsV2Tbl;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class SetSenderStatus extends SetStatus{
	private static String TAG = "SetSenderStatus";
	
	protected static final int INDEX_SENDER_DATE = 0;
	protected static final int INDEX_SENDER_TIME = 1;
	
	protected View _showSenderTimes;
	protected RadioGroup _repeatGroup;
	
	protected static final int SENDER_TIME_INTERVAL_DEFAULT = 10*60*1000;	//10 minutes 
	
	 @Override
	    protected int getLayoutResId() {
	    	return R.layout.set_sender_status;
	    }
	    
	    @Override
	    protected int getTitleTextResId() {
	    	return R.string.set_sender_title;
	    }
	    
	    @Override
	    protected int getType() {
	    	return 2;
	    }
	    
	    @Override
	    protected void initView() {
	    	super.initView();
	    	_showSenderTimes = findViewById(R.id.sender_type_data);

	    	// Two slots, matching INDEX_SENDER_DATE and INDEX_SENDER_TIME.
	    	_time_buttons = new Button[2];
	        _time_buttons[INDEX_SENDER_DATE] = (Button) findViewById(R.id.sender_date);
	        _time_buttons[INDEX_SENDER_TIME] = (Button) findViewById(R.id.sender_time);
	        _repeatGroup = (RadioGroup) findViewById(R.id.repeat_group);

	    }
	    
	    @Override
	    protected void initTimeButtonListeners()
	    {
	         // Both listeners get startTime, because a sender status has no separate end instant.
	         _time_buttons[INDEX_SENDER_DATE].setOnClickListener(
	        		 new DayClickListener(_context, INDEX_SENDER_DATE, startTime));
	        
	         
	         _time_buttons[INDEX_SENDER_TIME].setOnClickListener(
	                 new TimeClickListener(_context, INDEX_SENDER_TIME, startTime));
	        
	    }
	    
	    @Override
	    protected void onTimeClickImpl(int index)
	    {
	    	if(Log.IS_LOG) Log.i(TAG, "onTimeClickImpl");

	    	super.onTimeClickImpl(index);
	    	// Only the date button converts the profile to sender type 1; the time button leaves
	    	// the type alone.
	    	if(index == INDEX_SENDER_DATE && currentProfile.getSenderType() != 1)
	    	{
	    		cleanRepeating();
	    		currentProfile.setSenderType(1);
	    	}
	    }
	    
	    @Override
	    protected boolean cheakBeforeSave(com.zalneren.callsautoresponder.data.Status shownStatus)
	    {
	    	boolean res = false;
			// Looks up the contacts in the sending list of the shown status. A null result and an
			// empty result are treated the same: the warning dialog is shown and false is
			// returned.
			ArrayList<ContactData> list = _dbHelper.getContactListsTbl().getContactsByStatus(
        			shownStatus.getId(), ContactListsV2Tbl.LIST_TYPE_SENDING);
        	if(list == null || list.size() == 0){
    			AlertDialogFragment.newInstance(DlgStatic.EMPTY_SEND_LIST_DIALOG,
    			R.string.warning, R.string.empty_send_list_message, R.string.btn_edit, 0).show(
    							getSupportFragmentManager(), "alertdialog");
    		}
    		else{
    		res = true;
    		}
	    	return res;
	    }
	    
	    @Override
	    protected void onTimeSetImpl(int index, int hourOfDay, int minute)
	    {
	    	// The index is ignored because there is only one time button. End time mirrors start
	    	// time so the profile describes a single moment.
	    	startTime.set(0, minute, hourOfDay, startTime.monthDay, startTime.month, startTime.year);
		    String timeStr = Utils.getTimeString(hourOfDay,minute);
			currentProfile.setStartTime(timeStr);
			currentProfile.setEndTime(timeStr);
            showDate();
	    }
	    
	    @Override
	    protected void onDateSetImpl(int index, int year, int monthOfYear, int dayOfMonth)
	    {
	    	if(Log.IS_LOG) Log.i(TAG, "onDateSet : "+year+" "+monthOfYear+" "+dayOfMonth);
    		
    		// Only the start date is stored; the end date is left as it was.
    		currentProfile.setStartDate(Utils.getDateString(dayOfMonth, monthOfYear, year));
    		startTime.set(0, startTime.minute, startTime.hour, dayOfMonth, monthOfYear, year);
            showDate();
	    }
	    
	    protected void setDateForInitStatusDescription(Profile descProfile)
		{
	    	if(currentProfile.getSenderType() == 1){
				descProfile.setStartDate(currentProfile.getStartDate());
				// The end date is nulled so the description shows a single moment.
				descProfile.setEndDate(null);
	    	}else{
	    		super.setDateForInitStatusDescription(descProfile);
	    	}
		}
	    
	    @Override
	    protected void showDate()
	    {
	    	if(Log.IS_LOG) Log.i(TAG, "showDate");
	    	_time_buttons[INDEX_SENDER_DATE].setText(Utils.getDateStringForDisplay(startTime.monthDay, startTime.month, startTime.year));
	    	
	    	// The time label comes from getReminingTime rather than from the plain clock time.
	    	String time = getReminingTime(startTime.hour, startTime.minute);
	    	
	    	_time_buttons[INDEX_SENDER_TIME].setText(time); 
	    }
	    
	    @Override
	    protected void onEmptyStatusList()
	    {
	    	_showSenderTimes.setVisibility(View.GONE);
	    }
	    
	    @Override
		protected void initDuration(com.zalneren.callsautoresponder.data.Status status, Bundle savedInstanceState)
		{
	        
	        // Only the single time slot is seeded, from startTime.
	        initSavedStatusTime(INDEX_SENDER_TIME, startTime.hour, startTime.minute);
	        setRepeatData();
	        showDate();
		}
	    @Override
	    protected void setRepeatData()
	    {
	    	super.setRepeatData();
	    	// Monthly is tested first, so if both flags are set the group shows monthly.
	    	if(currentProfile.getRepeatMonthly())
	    	{
	    		_repeatGroup.check(R.id.repeat_monthly);
	    	}
	    	else if(currentProfile.getRepeatYearly())
	    	{
	    		_repeatGroup.check(R.id.repeat_yearly);
	    	}
	    	else {
				_repeatGroup.check(R.id.repeat_none);
			}
	    }
	    /**
	     * none clears both flags. monthly and yearly first set repeat type 1, then set the chosen
	     * flag to the button's checked state and clear the other flag.
	     */
	    public void onRadioButtonClicked(View view) {
		    // Is the button now checked?
		    boolean checked = ((RadioButton) view).isChecked();
		    if(Log.IS_LOG) Log.i(TAG, "onRadioButtonClicked checked="+checked);
		    // Check which radio button was clicked
		    if(view.getId() == R.id.repeat_none){
		    	currentProfile.setRepeatMonthly(false);
		    	currentProfile.setRepeatYearly(false);
		    }
		    else if(view.getId() == R.id.repeat_monthly)
		    {
		    	// Goes through the override below; type 1 leaves the radio selection as it is.
		    	setRepeatType(1);
		    	currentProfile.setRepeatMonthly(checked);
		    	currentProfile.setRepeatYearly(false);
		    }
		    else if(view.getId() == R.id.repeat_yearly)
		    {
		    	setRepeatType(1);
		    	currentProfile.setRepeatMonthly(false);
		    	currentProfile.setRepeatYearly(checked);
		    }
		}
	    
	    @Override
	    protected void setRepeatType(int type)
	    {
	    	if(Log.IS_LOG) Log.i(TAG, "setRepeatType type="+type);
	    	super.setRepeatType(type);
	    	// Only type 2 resets the group to none. check changes the selection without calling
	    	// onRadioButtonClicked, so the profile flags are not changed here.
	    	if(type == 2)
	    	{
	    		_repeatGroup.check(R.id.repeat_none);
	    	}
	    }
	    
	    @Override
	    protected String getNullDescriptionString()
		{
	    	// Used for the null-description case, with the "status run in past" text.
	    	return getString(R.string.status_run_in_past);
		}
}
