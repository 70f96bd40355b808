package com.pritalio.fasttoll;

import android.content.Context;
import android.content.Intent;

/**
 * Work is passed to ReminderAlarmIntentService, which makes the matching release call on the same
 * intent.
 */
public class ReminderAlarmReceiver extends a.b.d.a.h{
	@Override
	  public void onReceive(Context context, Intent intent) {
		// Start the reminder service while holding a wake lock
		a.b.d.a.h.b(context, new Intent(context, ReminderAlarmIntentService.class));
		
	}
}
