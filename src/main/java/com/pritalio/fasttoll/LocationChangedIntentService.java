/*
 * Checks each location fix against the app's toll areas and raises a toll notification once the
 * device passes an area's points in order. Each area is an ordered list of points with radii. Two
 * arrays, indexed like loadTollLocations(), hold each area's next-point index and postpone time.
 * onCreate loads them from shared preferences, together with the last-handled time, last notified
 * toll and last reset time. onHandleIntent updates them and onDestroy writes them back, so
 * progress carries over between service instances. Every intent ends by starting
 * LocationUpdateService with that intent so the wakeful start can be completed.
 */
package com.pritalio.fasttoll;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.text.SpannedString;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class LocationChangedIntentService extends IntentService {

    private static String TAG = "com.pritalio.fasttoll.LocationChangedIntentService";
    /**
     * Per area, the index in that toll's points list of the next point the device must enter; 0
     * restarts the area from its first point.
     */
    private int[] tollIndexes = null;
    /**
     * Per area, the wall-clock millis before which the area is skipped; -1 means not postponed.
     */
    private long[] postponedUntil = null;
    /**
     * Time of the last handled fix: fixes within 300 ms of it are dropped, and a gap of over a
     * minute resets all progress.
     */
    private long lastHandledMillis;
    /**
     * Toll id of the last notification, or -1; a new match on the same id raises no second
     * notification.
     */
    private int lastTollId;
    /**
     * Past this distance from an area's next point, the area is postponed by one second per
     * POSTPONE_STEP_M metres beyond it.
     */
    private static float POSTPONE_DISTANCE_M = 3000;
    private static float POSTPONE_STEP_M = 50;
    /**
     * GPS sleeps only when the earliest due area is more than GPS_RETRY_MS + GPS_RETRY_MARGIN_MS
     * (60 s) away, and it wakes GPS_RETRY_MARGIN_MS before that area is due.
     */
    private static long GPS_RETRY_MS = 30 * 1000;
    private static long GPS_RETRY_MARGIN_MS = 30 * 1000;
    private long lastResetMillis;
    private SharedPreferences prefs;

    public LocationChangedIntentService() {
        super("LocationChangedIntentService");
    }

    /**
     * Inserts a history row for tollId stamped with the current time and notifies observers of the
     * returned row URI.
     */
    private void recordToll(int tollId) {
        ContentResolver contentResolver = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("toll", tollId);
        cv.put("creation_date", System.currentTimeMillis());
        Uri uri = contentResolver.insert(TollHistoryContentProvider.tollHistoryUri, cv);
        getContentResolver().notifyChange(uri, null);
    }

    /**
     * Returns false at the first unpaid row (payment_id null) that TollUtils.isOverdue does not
     * call overdue. Returns true when every unpaid row is overdue or there are none; the cursor is
     * closed on both paths.
     */
    private boolean allPendingToday() {
        String[] projections = { "payment_id", "creation_date" };
        String selection = "payment_id is null";
        Cursor cur = getContentResolver().query(TollHistoryContentProvider.tollHistoryUri, projections, selection, null, null);
        while (cur.moveToNext()) {
            long timeMillis = cur.getLong(cur.getColumnIndex("creation_date"));
            if (!TollUtils.isOverdue(new Date(timeMillis))) {
                cur.close();
                return false;
            }
        }
        cur.close();
        return true;
    }

    /**
     * True when millis is more than a minute before now, so a stored -1 always counts as expired.
     * Example: millis = now - 61000 gives now - 1000 < now, expired.
     */
    private boolean isExpired(long now, long millis) {
        final long ONE_MIN = 60 * 1000;
        return millis + ONE_MIN < now;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(AppConstants.locationChangedCache, Context.MODE_MULTI_PROCESS);
        // Both arrays take the current number of areas; missing keys default to not postponed (-1)
        // and first point (0).
        tollIndexes = new int[((FastTollApp)this.getApplication()).loadTollLocations().size()];
        postponedUntil = new long[((FastTollApp)this.getApplication()).loadTollLocations().size()];
        for (int i = 0; i < ((FastTollApp)this.getApplication()).loadTollLocations().size(); i++) {
            // Keys are the base key with the area index appended, so the areas must keep their
            // order and count between runs.
            postponedUntil[i] = prefs.getLong(AppConstants.prefNextLocationAreaUpdateTime + i, -1);
            tollIndexes[i] = prefs.getInt(AppConstants.prefNextLocationAreaPointOffset + i, 0);
        }
        lastHandledMillis = prefs.getLong(AppConstants.prefLastLocationUpdateTime, -1);
        lastTollId = prefs.getInt(AppConstants.prefLastLocationId, -1);
        lastResetMillis = prefs.getLong(AppConstants.prefLastPreferencesRefreshTime, -1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(AppConstants.prefLastPreferencesRefreshTime, lastResetMillis);
        editor.putLong(AppConstants.prefLastLocationUpdateTime, lastHandledMillis);
        editor.putInt(AppConstants.prefLastLocationId, lastTollId);
        for (int i = 0; i < ((FastTollApp)this.getApplication()).loadTollLocations().size(); i++) {
            editor.putLong(AppConstants.prefNextLocationAreaUpdateTime + i, postponedUntil[i]);
            editor.putInt(AppConstants.prefNextLocationAreaPointOffset + i, tollIndexes[i]);
        }
        editor.commit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long now = System.currentTimeMillis();
        // A fix is handled only if it carries location data and arrives more than 300 ms after the
        // last handled one. Otherwise control goes straight to the hand-off at the end.
        if (now > lastHandledMillis + 300 && intent != null && intent.hasExtra(AppConstants.locationDataKey)) {
            Location location = intent.getParcelableExtra(AppConstants.locationDataKey);
            if (AppConstants.debug) {
                Log.d(TAG, "LocationUpdateService.lastLocationId = " + lastTollId);
                Log.d(TAG, "lat = " + location.getLatitude() + ", long = " + location.getLongitude());
            }
            Toll tollMatched = null;
            // Ends as the smallest postponedUntil over all areas; it is 0 after a completed area
            // and at or below now if any area is due.
            long earliestReturnAt = Long.MAX_VALUE;
            // Once a minute every postponement is dropped, so distant areas are measured again
            // from the current position.
            if (isExpired(now, lastResetMillis)) {
                Arrays.fill(postponedUntil, -1);
                lastResetMillis = now;
            }
            // More than a minute without a handled fix restarts every area's point sequence.
            if (isExpired(now, lastHandledMillis)) {
                Arrays.fill(tollIndexes, 0);
            }
            // Index of the area with the smallest postponedUntil; used only by the debug log.
            int bestIndex = 0;
            for (int i = 0; i < ((FastTollApp)this.getApplication()).loadTollLocations().size(); i++) {
                if (postponedUntil[i] <= now) {
                    Toll t = ((FastTollApp)this.getApplication()).loadTollLocations().get(i);
                    Toll.GeoPoint gp = t.points.get(tollIndexes[i]);
                    float[] distance = new float[3];
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), gp.latitude, gp.longitude, distance);
                    if (AppConstants.debug) Log.d(TAG, "distance to [" + t.label + "] = [" + distance[0] + "m]");
                    // The point counts as reached inside its own radius.
                    if (distance[0] < gp.radius) {
                        // Entering the final point completes the area, and a single-point toll
                        // completes on its only point. The area becomes the match whatever
                        // lastTollId is, all progress resets, and the scan stops with
                        // earliestReturnAt at 0, so GPS is not put to sleep.
                        if (t.points.size() - 1 == tollIndexes[i]) {
                            // last point of the area reached: restart every area from its first point
                            Arrays.fill(tollIndexes, 0);
                            earliestReturnAt = 0;
                            tollMatched = t;
                            bestIndex = i;
                            break;
                        }
                        // A middle point counts as a match only for the toll already notified,
                        // which stops lastTollId from being cleared below while the device is
                        // still inside that area.
                        if (lastTollId == t.tollId) { // keep matching the toll already notified
                            tollMatched = t;
                        }
                        // The next fix is measured against the area's following point.
                        ++tollIndexes[i];
                    } else if (distance[0] > POSTPONE_DISTANCE_M) {
                        // One second per 50 m beyond 3 km, floored: at 4120 m, (4120 - 3000) / 50
                        // = 22.4 floors to 22, giving 22000 ms.
                        long millis = (long)Math.floor((distance[0] - POSTPONE_DISTANCE_M) / POSTPONE_STEP_M) * 1000;
                        postponedUntil[i] = now + millis;
                        if (AppConstants.debug) {
                            String time = (new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US)).format(new Date(postponedUntil[i]));
                            Log.d(TAG, "Postponing [" + t.label + "] until " + time);
                        }
                    }
                }
                // Runs for every area, postponed or not, so one due area (-1 or a past time) keeps
                // earliestReturnAt at or below now.
                if (earliestReturnAt > postponedUntil[i]) {
                    earliestReturnAt = postponedUntil[i];
                    bestIndex = i;
                }
            }
            if (tollMatched != null) {
                if (lastTollId != tollMatched.tollId) {
                    SpannedString msg = null;
                    String title = null;
                    // Notification-only tolls raise a warning and are not written to history.
                    if (tollMatched.notificationOnly) {
                        msg = new SpannedString(tollMatched.label);
                        title = "Warning!";
                    } else {
                        msg = new SpannedString(TollUtils.stripHtml(tollMatched.label));
                        // Checked before recordToll inserts the new row, so the reminder alarm is
                        // set only when every earlier unpaid entry is overdue or there is none.
                        if (allPendingToday()) {
                            TollUtils.scheduleReminderAlarm(getApplicationContext());
                        }
                        recordToll(tollMatched.tollId);
                        title = "New Toll!";
                    }
                    TollUtils.showTollNotification(this.getApplicationContext(), title, msg);
                    lastTollId = tollMatched.tollId;
                }
            } else {
                // Single-point tolls keep lastTollId until the device is 20 m beyond the point's
                // radius, so jitter near the edge does not notify twice. Other tolls clear it at
                // once.
                if (lastTollId != -1) {
                    Toll lastToll = TollUtils.findTollById(((FastTollApp) this.getApplication()).loadTollLocations(), lastTollId);
                    if (lastToll == null || lastToll.points.size() != 1) {
                        lastTollId = -1;
                    } else {
                        Toll.GeoPoint gp = lastToll.points.get(0);
                        float[] distance = new float[3];
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), gp.latitude, gp.longitude, distance);
                        // Example: with a 100 m radius, lastTollId stays set until the device is
                        // more than 120 m from the point.
                        if (distance[0] > gp.radius + 20) {
                            lastTollId = -1;
                        }
                    }
                }
            }
            if (AppConstants.debug) {
                int secondsUntil = (int) (earliestReturnAt - now) / 1000;
                if (secondsUntil < 0) {
                    secondsUntil = 0;
                }
                Log.i(TAG, "Closest: [" + ((FastTollApp) this.getApplication()).loadTollLocations().get(bestIndex).label + "] in " + secondsUntil + "s");
            }
            // Example: earliestReturnAt 90 s ahead exceeds 60 s, so LocationUpdateService stops
            // GPS and wakes it at earliestReturnAt - 30 s, 60 s from now.
            if (AppConstants.gpsSleepEnabled && earliestReturnAt - now > GPS_RETRY_MS + GPS_RETRY_MARGIN_MS) {
                Intent wakeupIntent = new Intent(this, LocationUpdateService.class);
                wakeupIntent.putExtra(AppConstants.gpsWakeupTimeIntentExtra, earliestReturnAt - GPS_RETRY_MARGIN_MS);
                startService(wakeupIntent);
            }
            // Only handled fixes move this, so throttled or empty intents do not extend the
            // one-minute window.
            lastHandledMillis = now;
        }
        // Sent for every intent, throttled or not, so LocationUpdateService can call
        // completeWakefulIntent on the intent carried in the extra.
        Intent myIntent = new Intent(this, LocationUpdateService.class);
        myIntent.putExtra(AppConstants.finishedProcessingLocationUpdateIntentExtra, intent);
        startService(myIntent);
    }
}
