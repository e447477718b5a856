package com.zalneren.callsautoresponder.screen;

/**
 * Request screen that sends a bug report.
 */
public class BugReport extends Request{

	@Override
	protected void setType() {
		// bug report request type
		type = SUPPORT_TYPE_BUG_REPORT;		
	}

	
}
