/*
 * Shows a compact summary of the active responder profile: its name, a duration text based on the
 * stored responder_end_time, and the count of sent replies. Its buttons switch the profile off,
 * open the profile list, or close the screen. initialization returns false and opens the first app
 * screen when StatusHandler reports -1 for the active profile id. A RefreshHandler message reposts
 * itself every minute and redraws the duration only while the activity is in the foreground.
 * onResume also redraws immediately, and onDestroy clears timeHandler so the chain stops at the
 * next tick.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.safedrivingsmsautoreplyfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class ShortStatus extends BaseActivity{

    private static final String TAG = "ShortStatus";

    /**
     * Stays -1 until it is read from settings, which use the same default.
     */
    long endTime = -1;
    private TextView timeDurationView;
    
	protected static final int REFRESH_TIME = 1;
	
	private Handler timeHandler;
	
	/**
	 * Set in onResume, cleared in onPause and read by RefreshHandler, so ticks that arrive while
	 * the screen is hidden skip the redraw but keep rescheduling.
	 */
	protected boolean inForeground = false;

	/**
     * Returns false when no responder profile is active.
     */
    @Override
    protected boolean initialization(Bundle savedInstanceState) {
    	if(Log.IS_LOG) Log.i(TAG, "initialization");

        setContentView(R.layout.short_status);
        TextView statusNameView = (TextView) findViewById(R.id.status_name);
        timeDurationView = (TextView) findViewById(R.id.time_duration);
        ImageView durationImageView = (ImageView) findViewById(R.id.duration_img);
        TextView durationTextView = (TextView) findViewById(R.id.duration_text);
        TextView messagesCountView = (TextView) findViewById(R.id.messages_count);
        Button offBtn = (Button) findViewById(R.id.btn_off);
        Button appBtn = (Button) findViewById(R.id.btn_app);
        Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
        
        // Declared final so the off button's listener can capture it.
        final int active_profile_id = StatusHandler.getCurrentRespProfileId(_context);
        
        if(active_profile_id == -1){
        	CallsAutoresponderApplication.openFirstAppScreen(_context);
        	return false;
        }
        
        DbHandler _dbHelper = DbHandler.getInstance(_context);

        timeHandler = new RefreshHandler();
        
        com.zalneren.callsautoresponder.data.Status status = _dbHelper.getProfile(active_profile_id, false).getStatus();
        
        String name=getString(R.string.widget_status);
        // Literal substitution of "%s" rather than String.format, so other format tokens in the
        // string are left untouched.
        name = name.replace("%s", status.getName());
        statusNameView.setText(name);
        
        endTime = SettingsHandler.getInstance(_context).getLongFromSettings(
				"responder_end_time", -1);
        // The first tick comes one minute after initialization; the text is first drawn by
        // onResume.
        timeHandler.sendEmptyMessageDelayed(REFRESH_TIME, DateUtils.MINUTE_IN_MILLIS);
        
        int count = StatusHandler.getRespondCounter(_context);
        String count_txt = getString(R.string.sent_messages_count_txt);
        count_txt = count_txt.replace("%s", String.valueOf(count));
        
        messagesCountView.setText(count_txt);
        

        offBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The profile is first marked inactive in the database, then removed from
				// StatusHandler, then the screen closes.
				DbHandler.getInstance(_context).getProfilersTbl().setActive(active_profile_id, false);
				StatusHandler.removeProfile(_context, active_profile_id);
                finish();
			}
		});
        
        appBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CallsAutoresponderApplication.openProfilesListScreen(_context, true);
                finish();
			}
		});
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        return true;
    }
    
    public void initTimeDescription()
    {
     	String durationText = Utils.getDurationString(this, endTime);
     	// A null duration text leaves the previous text in place.
     	if(durationText != null){
     		timeDurationView.setText(durationText);
     	}
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	inForeground = true;
    	initTimeDescription();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	inForeground = false;
    }
    
    @Override
    protected void onDestroy()
    {
    	// A message that is already queued is still delivered, but handleMessage sees null and
    	// does not reschedule, which ends the loop.
    	timeHandler = null;
		super.onDestroy();
	}
    protected class RefreshHandler extends Handler
    {
         @Override
         public void handleMessage(Message msg)
         {
        	 if(Log.IS_LOG) Log.i(TAG, "handleMessage " + msg.what);
             switch (msg.what)
             {
             case REFRESH_TIME:
            	 // Skips the redraw while the activity is paused; rescheduling below still
            	 // happens.
            	 if(inForeground){
            		 initTimeDescription();
            	 }
            	 if(timeHandler != null)
            		 timeHandler.sendEmptyMessageDelayed(REFRESH_TIME, DateUtils.MINUTE_IN_MILLIS);
             }
         }
    };
}
