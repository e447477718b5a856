/*
 * Reuses the sender screen with type 4 and its own title, and skips the sending-list check, so
 * every save proceeds.
 */
package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponderlib.R;

public class SetSubscriptionMessage extends SetSenderStatus{
	
	@Override
	protected int getType() {
		return 4;
	}
	
	@Override
	protected int getTitleTextResId() {
		return R.string.set_subscription_message_title;
	}
	
	@Override
	protected boolean cheakBeforeSave(com.zalneren.callsautoresponder.data.Status shownStatus) {
		return true;
	}	
}
