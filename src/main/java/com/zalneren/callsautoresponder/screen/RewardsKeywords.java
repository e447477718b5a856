/*
 * Shows the keyword rewards screen, whose invite button starts the invitation flow of
 * BaseActivity. When invitations are reported as sent, the base handling runs first and then the
 * screen closes.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class RewardsKeywords extends BaseActivity {
	
	private static final String TAG = "RewardsKeywords";

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");
		setContentView(R.layout.keyword_rewards);
		initToolBar(R.string.keyword_rewards_title, R.drawable.ic_home_white, false);
		
		Button inviteBtn = (Button) findViewById(R.id.btn_invite);
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onInviteClicked();
			}
		});
		return true;
	}
	
	@Override
	protected void handleSentInvitation(String[] ids) {
		if (Log.IS_LOG) Log.i(TAG, "handleSentInvitation");
		 // Base handling runs before finish so it completes while the activity is still active.
		 super.handleSentInvitation(ids);
		 finish();
	}

}
