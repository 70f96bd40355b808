package com.pritalio.fasttoll;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GPS updates sent through LocationUpdateService's PendingIntent and hands each
 * Location to LocationChangedIntentService while holding a wake lock. LocationUpdateService
 * releases it once the service hands the intent back. An update without a location (a provider
 * switched on or off) starts nothing.
 */
public class LocationChangedReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) return;
        Intent serviceIntent = new Intent(context, LocationChangedIntentService.class);
        serviceIntent.putExtra(AppConstants.locationDataKey, location);
        startWakefulService(context, serviceIntent);
    }
}
