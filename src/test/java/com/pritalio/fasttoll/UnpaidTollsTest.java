/*
 * Covers unpaid tolls: rows go straight into the toll history provider, are priced by TollRates
 * from the stored vehicle type, listed by TollListActivity, totalled by TotalTollCalculatorService
 * and reminded about through an alarm that starts ReminderAlarmIntentService. Robolectric does not
 * run IntentServices by itself, so runStartedServices drains the started-service queue and runs
 * those two on the test thread. Toll times are built relative to now in the default time zone, so
 * a toll's age in days decides whether it is priced, reminded about or overdue, as the tests
 * expect.
 */
package com.pritalio.fasttoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UnpaidTollsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Local time (TollRates reads the default time zone) some days ago at hour:minute. */
    private static long at(int daysAgo, int hour, int minute) {
        // Moves back whole calendar days and then pins the clock time, so at(1, 23, 40) is 23:40
        // yesterday; across a daylight-saving change the wall-clock time is kept, not a multiple
        // of 24 hours.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void insertUnpaid(int toll, long when) {
        ContentValues v = new ContentValues();
        v.put("toll", toll);
        v.put("creation_date", when);
        // Only toll and creation_date are set; the provider fills in any other column.
        app.getContentResolver().insert(TollHistoryContentProvider.tollHistoryUri, v);
    }

    private void storeVehicleType(String value) {
        android.content.SharedPreferences.Editor e =
                app.getSharedPreferences(AppConstants.sharedPreferencesFile, Context.MODE_MULTI_PROCESS).edit();
        // Stored through TollUtils.putEncryptedString under the file and key the app reads.
        // commit() writes synchronously, so an activity built right after sees the value.
        TollUtils.putEncryptedString(e, AppConstants.prefVehicleType, value);
        e.commit();
    }

    private static ListView waitForRows(TollListActivity activity, int rows) throws InterruptedException {
        TollHistoryListFragment f = (TollHistoryListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.TollHistoryListFragment);
        // The adapter fills some time after setup(), so the loop checks up to 200 times with 10 ms
        // sleeps, about 2 s, and idles the main looper before each check so pending updates reach
        // the list.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter a = f.getListAdapter();
            // Only an exact row count returns; a list that never reaches it fails below.
            if (a != null && a.getCount() == rows) return f.getListView();
            Thread.sleep(10);
        }
        throw new AssertionError("list never showed " + rows + " rows");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs every IntentService started so far, as the system would, on the intent it was started with. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Only these two services are run; any other started intent is taken off the queue and
            // dropped. Idling after each lets broadcasts and UI updates they posted run before the
            // next one.
            if (name.equals(TotalTollCalculatorService.class.getName())) {
                Robolectric.buildIntentService(TotalTollCalculatorService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(ReminderAlarmIntentService.class.getName())) {
                Robolectric.buildIntentService(ReminderAlarmIntentService.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void unpaidTollsAreListedWithPricesAndTotalled() throws Exception {
        storeVehicleType("2"); // small truck: day and night rates differ
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Drains the total calculation started when StartActivity was created, so the peek below
        // sees only a start caused by the inserts.
        runStartedServices();
        long day = at(2, 10, 15), night = at(1, 23, 40);
        insertUnpaid(1, day);     // small truck day rate 4.00
        insertUnpaid(2, night);   // small truck night rate 1.75
        // Ten days old counts as overdue: the total checked below is 4.00 + 1.75 = 5.75 and leaves
        // this row out.
        insertUnpaid(4, at(10, 12, 0)); // overdue: no price, not in the total
        // StartActivity's TollChangeObserver restarts the total on every change
        assertEquals(TotalTollCalculatorService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());

        // Called directly with the button as its view argument, just as a click handler would
        // receive it.
        start.showUnpaidTolls(start.findViewById(R.id.button_unpaid_tolls));
        Intent listIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(TollListActivity.class.getName(), listIntent.getComponent().getClassName());
        // Built from the captured intent, so any extras StartActivity put on it reach the list.
        TollListActivity list = Robolectric.buildActivity(TollListActivity.class, listIntent).setup().get();
        ListView lv = waitForRows(list, 3);

        // Both formats use America/Chicago, the zone the list is expected to show, whatever the
        // default zone of the test machine.
        SimpleDateFormat date = new SimpleDateFormat("MM/dd/yy", Locale.US), time = new SimpleDateFormat("hh:mm a", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        time.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Each row is joined as date, time, location and price; contains() is used because the
            // order of the two priced rows is not pinned.
            rows.add(text(row, R.id.date) + " " + text(row, R.id.time) + " " + text(row, R.id.locationId) + " " + text(row, R.id.price));
        }
        assertTrue(rows.toString(), rows.contains(date.format(new Date(day)) + " " + time.format(new Date(day)) + " Plaza 1 Main St $4.00"));
        assertTrue(rows.toString(), rows.contains(date.format(new Date(night)) + " " + time.format(new Date(night)) + " Plaza 2 River Rd $1.75"));
        // The overdue row comes last with an empty price, hence the trailing space.
        assertTrue(rows.toString(), rows.get(2).endsWith("Plaza 4 South Ave "));

        runStartedServices();
        Intent total = null;
        // The loop keeps the last matching broadcast, since several inserts can lead to more than
        // one total being sent.
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            if (AppConstants.totalTollUpdateIntent.equals(b.getAction())) total = b;
        }
        assertNotNull(total);
        // compareTo ignores scale, so 5.75 also matches a total such as 5.750.
        assertEquals(0, new BigDecimal("5.75").compareTo((BigDecimal) total.getSerializableExtra(AppConstants.totalTollKey)));
        assertTrue(total.getBooleanExtra(AppConstants.hasUnpaidTollsKey, false));
        assertTrue(total.getBooleanExtra(AppConstants.hasOverdueTollsKey, false));
        assertTrue(start.findViewById(R.id.button_unpaid_tolls).isEnabled());

        // The view argument is null; the test only checks which activity gets started.
        list.payNowAction(null);
        assertEquals(VehicleInformationActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void truckRatesFollowTheHourOfDay() {
        List<Toll> tolls = ((FastTollApp) app).loadTollLocations();
        // Toll 4 is looked up in the list loaded by the app, and its rates are used for every
        // check below.
        TollRates rates = TollUtils.findTollById(tolls, 4).rates;
        TollRates.VehicleType large = TollUtils.getVehicleType("4"), medium = TollUtils.getVehicleType("3");
        // Large trucks pay 9.75 at 05:59 and again from 22:00, and 13.25 from 06:00 through 21:59,
        // so the day band takes 06:00 in and leaves 22:00 out.
        assertEquals("9.75", rates.getRate(large, at(0, 5, 59)));
        assertEquals("13.25", rates.getRate(large, at(0, 6, 0)));
        assertEquals("13.25", rates.getRate(large, at(0, 21, 59)));
        assertEquals("9.75", rates.getRate(large, at(0, 22, 0)));
        assertEquals("9.00", rates.getRate(medium, at(0, 12, 0)));
        assertEquals("6.50", rates.getRate(medium, at(0, 2, 0)));
        // Vehicle type "1" at 02:00 gets 2.25.
        assertEquals("2.25", rates.getRate(TollUtils.getVehicleType("1"), at(0, 2, 0)));
    }

    @Test
    public void yesInTheRemoveDialogDeletesTheTappedRow() throws Exception {
        insertUnpaid(1, at(1, 9, 0));
        insertUnpaid(3, at(1, 11, 0));
        TollListActivity list = Robolectric.buildActivity(TollListActivity.class).setup().get();
        ListView lv = waitForRows(list, 2);

        // Row order is not fixed, so the row showing Plaza 1 is found first and that position is
        // tapped.
        int tapped = text(lv.getAdapter().getView(0, null, lv), R.id.locationId).startsWith("Plaza 1") ? 0 : 1;
        lv.performItemClick(lv.getAdapter().getView(tapped, null, lv), tapped, lv.getAdapter().getItemId(tapped));
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of the dialog tagged "dialog" confirms the removal.
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits for the list to reload down to one row, which must be the untapped toll 3.
        lv = waitForRows(list, 1);
        assertEquals("Plaza 3 Airport Exit", text(lv.getAdapter().getView(0, null, lv), R.id.locationId));
    }

    private ShadowAlarmManager.ScheduledAlarm fireReminderAlarm() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm is taken from the shadow's list and then cancelled, so a later lookup only
        // finds an alarm that the reminder service sets again.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // since Android 8 a manifest receiver only gets a broadcast that names the app's package
        assertEquals(app.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getPackage());
        am.cancel(alarm.operation);
        // send() fires the PendingIntent as the alarm would; idling delivers the broadcast to its
        // receiver, which starts ReminderAlarmIntentService.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    @Test
    public void reminderAlarmNotifiesAboutAgingTollsAndReschedules() throws Exception {
        // A three-day-old toll is old enough to remind about but not yet overdue.
        insertUnpaid(2, at(3, 12, 0));
        long before = System.currentTimeMillis();
        TollUtils.scheduleReminderAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = fireReminderAlarm();
        // Three days is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms after the schedule call.
        assertTrue(alarm.getTriggerAtMs() >= before + 3L * 24 * 60 * 60 * 1000);

        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(ReminderAlarmIntentService.class.getName(), started.getComponent().getClassName());
        runStartedServices();

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Unpaid tolls", shadowOf(n).getContentTitle().toString());
        assertEquals(app.getString(R.string.notification_context_unpaid_tolls), shadowOf(n).getContentText().toString());
        // The wake lock held during the reminder is released by the end.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A new alarm is in place, so reminders go on after this one.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void lastDayTextFollowsTheOldestTollNotYetOverdue() throws Exception {
        // Ages of 1, 6 and 9 days: the 9-day toll is overdue, so the 6-day toll is the oldest that
        // counts and picks the last-day text.
        insertUnpaid(1, at(1, 12, 0));
        insertUnpaid(2, at(6, 12, 0));
        insertUnpaid(3, at(9, 12, 0)); // overdue, ignored
        TollUtils.scheduleReminderAlarm(app);
        fireReminderAlarm();
        runStartedServices();

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.notification_context_unpaid_tolls_last_day), shadowOf(n).getContentText().toString());
    }

    @Test
    public void noReminderWhenNoTollIsOldEnough() throws Exception {
        insertUnpaid(1, at(1, 12, 0));
        // One day is too new and twelve days is overdue, so nothing qualifies: no notification, no
        // next alarm, and the wake lock is still released.
        insertUnpaid(2, at(12, 12, 0)); // overdue
        TollUtils.scheduleReminderAlarm(app);
        fireReminderAlarm();
        runStartedServices();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
