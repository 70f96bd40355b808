/*
 * Runs on each reminder alarm to warn about unpaid tolls that are close to becoming overdue. It
 * scans the unpaid toll history rows and picks the earliest one not yet overdue. When five or
 * fewer days remain, it schedules the next alarm and posts a notification, and then releases the
 * wake lock taken by ReminderAlarmReceiver.
 */
package com.pritalio.fasttoll;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.database.Cursor;
import android.text.SpannedString;

import java.util.Date;

public class ReminderAlarmIntentService extends IntentService{
	  public ReminderAlarmIntentService() {
		    super("ReminderAlarmIntentService");
	  }
	
	  @Override
	  protected void onHandleIntent(Intent intent) {
		  ContentResolver resolver = this.getContentResolver();
		  
		  Cursor cursor = resolver.query(TollHistoryContentProvider.tollHistoryUri, 
				  new String[]{ "payment_id", 
				  "creation_date" }, 
				  "payment_id is null", null, null);
		  
		  // Long.MAX_VALUE means no qualifying toll was found; the check below skips the notice in
		  // that case.
		  long nearestTollCreationTime = Long.MAX_VALUE;
	    
		  while(cursor.moveToNext()){
	        	long creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));	            		
	    	    Date creationProcessedDate = new Date(creationDate);
	    	    if(!TollUtils.isOverdue(creationProcessedDate) && creationDate < nearestTollCreationTime)
	    	    	nearestTollCreationTime = creationDate;
	      }		  
		  cursor.close();

		  // Days remaining in a seven-day window: a toll from 3 days ago leaves 4 and gets a
		  // notice, one from 1 day ago leaves 6 and does not, and a result of 1 selects the
		  // last-day text.
		  int numOfDaysAfter = 7 - TollUtils.daysSince(new Date(nearestTollCreationTime));
		  if((nearestTollCreationTime < Long.MAX_VALUE) && (numOfDaysAfter <= 5)){
			String contextText = this.getString(R.string.notification_context_unpaid_tolls);
	        if(numOfDaysAfter == 1) contextText = this.getString(R.string.notification_context_unpaid_tolls_last_day);
	        
	        String contentTitle = this.getString(R.string.notification_title_unpaid_tolls);
	        
	        //schedule next alarm!
	        TollUtils.scheduleReminderAlarm(this.getApplicationContext());
	        TollUtils.showTollNotification(this.getApplicationContext(), contentTitle, new SpannedString(contextText));
		  }	  		
		  
		  // Release the wake lock provided by the BroadcastReceiver.
		  WakefulBroadcastReceiver.completeWakefulIntent(intent);
	  }
}
