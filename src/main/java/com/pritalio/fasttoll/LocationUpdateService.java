/*
 * A foreground service that keeps an ongoing notification up and drives GPS updates for toll
 * detection. startLocationUpdates has LocationManager deliver fixes about once a second as a
 * package-local broadcast and registers LocationChangedReceiver for that action;
 * stopLocationUpdates undoes both. onStartCommand takes two kinds of request. A wake-up time stops
 * GPS and sets an RTC_WAKEUP alarm whose broadcast restarts it. A finished-processing intent
 * completes the wakeful intent it carries. On Android N and later the service also posts a notice
 * each time the charger is unplugged.
 */
package com.pritalio.fasttoll;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.SpannedString;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationUpdateService extends Service {
    /**
     * Non-null only while registered, which tells stopLocationUpdates whether to unregister it.
     */
    private LocationChangedReceiver gpsReceiver = null;
    private LocationManager locSrv = null;
    /**
     * The broadcast handed to LocationManager; removeUpdates needs the same object to stop the
     * updates.
     */
    private PendingIntent locationPendingIntent;
    /**
     * Alarm intent and receiver of the current GPS sleep, replaced on each sleep request and
     * cancelled or unregistered in onDestroy.
     */
    private PendingIntent wakeupPendingIntent = null;
    private BroadcastReceiver wakeupReceiver = null;
    /**
     * Registered in onCreate and unregistered in onDestroy, both only on N and later. Each power
     * disconnect posts a notification that opens StartActivity.
     */
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TollUtils.showNotification(context,
                    getString(R.string.notification_title_plug_in_charger),
                    new SpannedString(getString(R.string.notification_msg_plug_in_charger)),
                    StartActivity.class);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: returning null refuses binding.
        return null;
    }

    private Notification buildNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), StartActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        // From O onward a notification needs a channel, so one is created with IMPORTANCE_NONE;
        // creating it again with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.pritalio.fasttoll.locationUpdateService";
            String channelName = "Background Location Update Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.ongoing_notification_title));
        builder.setContentText(getString(R.string.ongoing_notification_text));
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.drawable_road_anim);
        builder.setTicker(getString(R.string.ongoing_notification_ticker));
        // Max 0 with indeterminate true shows an endless progress bar.
        builder.setProgress(0, 0, true);

        return builder.build();
    }

    private void startLocationUpdates() {
        Intent myIntent = new Intent(AppConstants.locationChangedIntent);
        myIntent.setPackage(getPackageName());
        // setPackage keeps the broadcast inside the app. FLAG_MUTABLE lets LocationManager add the
        // fix as an extra, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request
        // code 0.
        locationPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        // With GPS off, no updates are requested, gpsReceiver stays null and gpsStoppedIntent is
        // broadcast instead.
        if (locSrv.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                // Every 1000 ms with no minimum distance. A missing permission or provider is only
                // logged, and the receiver is still registered.
                locSrv.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationPendingIntent);
            } catch (SecurityException e) {
                Log.i("FastToll", "fail to request location update, ignore", e);
            } catch (IllegalArgumentException e) {
                Log.d("FastToll", "gps provider does not exist " + e.getMessage());
            }
            gpsReceiver = new LocationChangedReceiver();
            registerReceiver(gpsReceiver, new IntentFilter(AppConstants.locationChangedIntent));
        } else {
            gpsReceiver = null;
            Intent loc = new Intent(AppConstants.gpsStoppedIntent);
            loc.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sendBroadcast(loc);
        }
    }

    private void stopLocationUpdates() {
        if (gpsReceiver != null) {
            unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }
        // Each step checks its own field, so repeated calls or calls before GPS started do nothing
        // more. locationPendingIntent stays set if removeUpdates throws.
        if (locSrv != null && locationPendingIntent != null) {
            try {
                locSrv.removeUpdates(locationPendingIntent);
                locationPendingIntent = null;
            } catch (Exception e) {
                Log.d("FastToll", e.getMessage());
            }
        }
    }

    @Override
    public void onCreate() {
        if (AppConstants.debug) Log.d("FastToll", "onCreate");
        // The ongoing notification uses id 5.
        startForeground(5, buildNotification());
        if (locSrv == null) {
            locSrv = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
        startLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppConstants.debug) Log.d("FastToll", "onDestroy");
        stopLocationUpdates();
        // Cancelling the wake-up alarm keeps it from restarting GPS after the service is gone.
        if (wakeupReceiver != null) {
            unregisterReceiver(wakeupReceiver);
        }
        if (wakeupPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(wakeupPendingIntent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterReceiver(powerReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppConstants.debug) Log.d("FastToll", "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Sleep request: stop GPS now, drop any earlier wake-up, then register a fresh receiver
        // and alarm for the requested time.
        if (intent != null && intent.hasExtra(AppConstants.gpsWakeupTimeIntentExtra)) {
            if (AppConstants.debug) {
                long nowMillis = System.currentTimeMillis();
                long futureMillis = intent.getLongExtra(AppConstants.gpsWakeupTimeIntentExtra, 0);
                String time = (new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US)).format(new Date(futureMillis));
                Log.d("FastToll", "Stopping GPS until " + time + " (" + (futureMillis - nowMillis) + "ms)");
            }
            stopLocationUpdates();
            // The previous receiver is unregistered only when both it and its alarm exist, before
            // wakeupReceiver is replaced.
            if (wakeupReceiver != null && wakeupPendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(wakeupPendingIntent);
                unregisterReceiver(wakeupReceiver);
            }
            wakeupReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AppConstants.debug) Log.d("FastToll", "trying to wake up the GPS as requested");
                    startLocationUpdates();
                }
            };
            // Falls back to one second from now if the extra cannot be read as a long.
            long futureMillis = intent.getLongExtra(AppConstants.gpsWakeupTimeIntentExtra, System.currentTimeMillis() + 1000);
            Intent wakeupIntent = new Intent(AppConstants.gpsSleepWakeupIntent);
            wakeupIntent.setPackage(getPackageName());
            // The same request code and FLAG_UPDATE_CURRENT yield one PendingIntent, so the alarm
            // set below replaces any earlier one.
            wakeupPendingIntent = PendingIntent.getBroadcast(this, 0, wakeupIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            registerReceiver(wakeupReceiver, new IntentFilter(AppConstants.gpsSleepWakeupIntent));

            AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            // At that wall-clock time the device wakes and the receiver calls
            // startLocationUpdates, which rebuilds gpsReceiver and locationPendingIntent.
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureMillis, wakeupPendingIntent);
        } else
        if (intent != null && intent.hasExtra(AppConstants.finishedProcessingLocationUpdateIntentExtra)) {
            // The extra is the intent LocationChangedIntentService handled; completeWakefulIntent
            // releases the wake lock held for it, if any.
            Intent i = intent.getParcelableExtra(AppConstants.finishedProcessingLocationUpdateIntentExtra);
            WakefulBroadcastReceiver.completeWakefulIntent(i);
        }
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent, which both branches above skip.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service, and onDestroy then stops GPS.
        stopSelf();
    }
}
