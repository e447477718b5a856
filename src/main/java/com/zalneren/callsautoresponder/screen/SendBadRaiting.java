package com.zalneren.callsautoresponder.screen;

/**
 * Feedback screen for a bad rating, sent with the "bug" tag.
 */
public class SendBadRaiting extends Request {


	@Override
	protected void setType() {
		type = Request.BAD_RATING_SEND_REQUEST;
	}
	
}
