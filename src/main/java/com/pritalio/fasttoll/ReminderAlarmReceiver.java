package com.pritalio.fasttoll;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Work is passed to ReminderAlarmIntentService, which makes the matching release call on the same
 * intent.
 */
public class ReminderAlarmReceiver extends WakefulBroadcastReceiver {
	@Override
	  public void onReceive(Context context, Intent intent) {
		// Start the reminder service while holding a wake lock
		startWakefulService(context, new Intent(context, ReminderAlarmIntentService.class));
		
	}
}
