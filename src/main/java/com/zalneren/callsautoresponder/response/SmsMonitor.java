/*
 * Source of the timing limits SendSmsService uses to pace and expire replies.
 */
package com.zalneren.callsautoresponder.response;

import android.content.Context;

public interface SmsMonitor {

	int getSmsResponderMaxWaitTime();

	long getAllowWaitTime(Context _context);

	long getMinSmsSentInterval();
}
