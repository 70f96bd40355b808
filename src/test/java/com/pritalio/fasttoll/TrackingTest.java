/*
 * Drives the location-tracking flow end to end under Robolectric: a test grants or denies fine
 * location, presses the tracking button on StartActivity, then starts the LocationUpdateService
 * that the activity asked for. Each simulated GPS fix goes out through the shadow location
 * manager, whose registered PendingIntent starts LocationChangedIntentService. The fix helper runs
 * that service by hand and feeds every service intent it starts back into the same
 * LocationUpdateService controller. Results are read from the toll history content provider, the
 * notification with id 1, the latest wake lock and the alarm manager shadow. runUpdateService must
 * run before fix, because fix uses the controller it stores.
 */
package com.pritalio.fasttoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Application app;
    private LocationManager locationManager;
    private NotificationManager notificationManager;
    /**
     * Set by runUpdateService and reused by fix, so later start commands reach the same service
     * instance; it stays null until then.
     */
    private ServiceController<LocationUpdateService> updateService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // GPS starts enabled in every test; the GPS-disabled test turns it off again before
        // pressing the button.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Presses the tracking button of a started StartActivity. */
    private StartActivity pressTracking() {
        // setup() takes the activity through create, start and resume, so the button exists and
        // has its click handler before the click.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        activity.findViewById(R.id.button_tracking).performClick();
        return activity;
    }

    /** The next started intent for the given service, skipping the others. */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Consumes the started-service queue: intents for other services are dropped for good, so
        // a later call cannot see them, and null comes back once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Runs the LocationUpdateService that StartActivity started. */
    private void runUpdateService() {
        Intent intent = nextStarted(LocationUpdateService.class);
        assertNotNull(intent);
        // Start id 1 marks the first command; fix uses 2 for the ones after it. Idling afterwards
        // runs whatever the service posted to the main looper while starting.
        updateService = Robolectric.buildService(LocationUpdateService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs LocationChangedIntentService once on the given intent, as the system would. */
    private void handle(Intent intent) throws InterruptedException {
        // Waiting 350 ms puts each run past that 300 ms window, so fixes sent back to back in one
        // test are not thrown away.
        Thread.sleep(350); // the service drops updates within 300 ms (wall clock) of the last one
        LocationChangedIntentService service = Robolectric.buildIntentService(LocationChangedIntentService.class, intent).create().get();
        // onHandleIntent runs on the test thread instead of a worker, and onDestroy follows as it
        // would after the system handles the last intent.
        service.onHandleIntent(intent);
        service.onDestroy();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Both clocks carry the current time, so each fix is dated at the moment it is made.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * A GPS fix through the registered PendingIntent: the receiver starts the intent service,
     * which hands the intent back to LocationUpdateService.
     */
    private void fix(double latitude, double longitude) throws InterruptedException {
        // Advancing the looper 2 s, more than the interval, keeps the shadow from holding back the
        // new fix as too soon after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // GPS interval is 1 s
        shadowOf(locationManager).simulateLocation(location(latitude, longitude));
        shadowOf(Looper.getMainLooper()).idle();
        // The PendingIntent only queues a start of LocationChangedIntentService; the intent is
        // taken from that queue and run here.
        Intent intent = nextStarted(LocationChangedIntentService.class);
        assertNotNull("no location reached the intent service", intent);
        handle(intent);
        Intent next;
        // Each service start made while the intent was handled goes to the running controller as
        // another start command; every one of them reuses start id 2.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            updateService.withIntent(next).startCommand(0, 2);
        }
    }

    private int historyRows(int tollId) {
        // Only the row count is used, so a single column is enough.
        Cursor cursor = app.getContentResolver().query(TollHistoryContentProvider.tollHistoryUri, new String[] { "toll" },
                "toll = ?", new String[] { String.valueOf(tollId) }, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private Notification tollNotification() {
        // Returns null when nothing was posted under id 1 or after it was cancelled.
        return shadowOf(notificationManager).getNotification(1);
    }

    @Test
    public void trackingTurnsAMultiPointTollPassageIntoHistoryAndNotification() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity activity = pressTracking();
        assertEquals("Tracking ON", ((Button) activity.findViewById(R.id.button_tracking)).getText().toString());
        runUpdateService();

        // Fixes step about 300 m north, 0.0027 degrees of latitude each; no notification after two
        // points while one after the third shows the toll needs all three.
        fix(41.9000, -87.9000);
        fix(41.9027, -87.9000);
        assertNull(tollNotification());
        fix(41.9054, -87.9000);

        assertEquals(1, historyRows(1));
        assertFalse("wake lock not released", ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification notification = tollNotification();
        assertEquals("New Toll!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Plaza 1 Main St", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNotificationOnlyTollWarnsAndRecordsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pressTracking();
        runUpdateService();
        fix(41.9500, -87.8500);
        assertEquals("Warning!", tollNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, historyRows(3));
    }

    @Test
    public void aSecondFixInsideTheSameAreaDoesNotNotifyAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pressTracking();
        runUpdateService();
        fix(41.8500, -87.9500);
        assertEquals("New Toll!", tollNotification().extras.getString(Notification.EXTRA_TITLE));
        // Cancelling first means a null result afterwards shows that the second fix posted nothing
        // new.
        notificationManager.cancel(1);
        // 0.0002 degrees north is about 22 m, still inside the same area, and the history still
        // holds just one row.
        fix(41.8502, -87.9500);
        assertNull(tollNotification());
        assertEquals(1, historyRows(2));
    }

    @Test
    public void farTollsArePostponedAndGpsIsPutToSleep() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pressTracking();
        runUpdateService();
        // Taken before the fix so the alarm trigger time can be measured from it.
        long before = System.currentTimeMillis();
        fix(42.2000, -88.2000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("GPS sleep not asked for", alarm);
        assertTrue(alarm.getTriggerAtMs() > before + 30 * 1000); // wakes 30 s before the nearest toll is due
        // No registered PendingIntent means location updates were removed while GPS sleeps.
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());

        // the toll close by is still postponed, so a fix there now gives no toll
        Intent atToll2 = new Intent(app, LocationChangedIntentService.class);
        // Sent straight to the intent service, since the location manager has no updates
        // registered to deliver it.
        atToll2.putExtra(AppConstants.locationDataKey, location(41.8500, -87.9500));
        handle(atToll2);
        assertNull(tollNotification());

        // the wakeup alarm restarts the GPS updates
        alarms.fireAlarm(alarm);
        // Idling lets the work posted by the alarm run, so the updates are registered again before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
    }

    @Test
    public void switchingGpsOffWhileTrackingHandsNothingOnAndHoldsNoWakeLock() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pressTracking();
        runUpdateService();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Whatever intents the provider change produced go through the intent service; the loop
        // also copes with there being none.
        while ((intent = nextStarted(LocationChangedIntentService.class)) != null) {
            handle(intent);
        }
        // The latest wake lock is null when nothing in this run ever created one.
        assertTrue(ShadowPowerManager.getLatestWakeLock() == null || !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, historyRows(1) + historyRows(2));
    }

    @Test
    public void gpsDisabledStopsTheServiceAndShowsTheGpsOffDialog() {
        // Disabled before the button press, so the service finds GPS off as soon as it starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity activity = pressTracking();
        runUpdateService();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialogGPSOff"));
        // The service appears in the stopped queue, so it stopped itself after finding GPS off.
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionShowsTheErrorDialogAndStartsNoService() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity activity = pressTracking();
        // The activity asked for location with request code 0; the denial below answers with that
        // same code.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric shows no permission prompt, so the result is delivered by hand, with both
        // fine and coarse location denied.
        activity.onRequestPermissionsResult(0,
                new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("locationPermissionNotGiven"));
        // A null here means no LocationUpdateService start was queued at all.
        assertNull(nextStarted(LocationUpdateService.class));
        assertEquals("Tracking OFF", ((Button) activity.findViewById(R.id.button_tracking)).getText().toString());
    }
}
