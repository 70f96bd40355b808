/*
 * Static helpers used across the app: array search, calendar-day arithmetic, preference storage,
 * vehicle-type parsing, resource reading, card-number masking, alarms, notifications and HTML
 * stripping. putEncryptedString writes a value under the MD5 hex of its key, and
 * getDecryptedString reads it back. getDecryptedString prefers that encrypted entry and deletes
 * any cleartext copy under the plain key. Both methods use the same fixed password string, so they
 * must change together. Notifications share one id, so a new one replaces the last.
 */
package com.pritalio.fasttoll;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TollUtils {

    /**
     * Returns the first index whose element equals t, or -1 if none does; a null element throws.
     */
    public static <T> int indexOf(T[] ts, T t) {
        int ret = -1;
        for (int i = 0; i < ts.length; i++) {
            if (ts[i].equals(t)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Locale.US fixes month and day names; if America/Chicago is not among the device's zones, the
     * formatter keeps the default zone.
     */
    public static SimpleDateFormat newChicagoDateFormat(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        for (String tzId: TimeZone.getAvailableIDs()) {
            if (tzId.equalsIgnoreCase("America/Chicago")) {
                sdf.setTimeZone(TimeZone.getTimeZone(tzId));
                break;
            }
        }
        return sdf;
    }

    /**
     * Returns the number of days between dates d1 and d2
     */
    public static int daysBetween(Date d1, Date d2){
        // Each date becomes midnight UTC of its local calendar day (getYear counts years since
        // 1900, as Date.UTC expects), so time of day and DST are ignored: 23:00 on one day and
        // 01:00 the next give 1. The absolute value makes the argument order irrelevant.
        long msDateD1 = Date.UTC(d1.getYear(), d1.getMonth(), d1.getDate(), 0, 0, 0);
        long msDateD2 = Date.UTC(d2.getYear(), d2.getMonth(), d2.getDate(), 0, 0, 0);
        long ms = msDateD2 - msDateD1;
        int dayCount = (int)(ms / DateUtils.DAY_IN_MILLIS);
        return Math.abs(dayCount);
    }


    /**
     * Missing keys yield an empty string.
     */
    public static String getStoredString(SharedPreferences prefs, String key) {
        return getDecryptedString(prefs, key, "");
    }

    public static String getDecryptedString(SharedPreferences prefs, String key, String def) {
        String keyDigest = CryptoUtils.md5Hex(key);

        if (prefs.contains(keyDigest)) {
            // remove any cleartext instances of this key's value
            if (prefs.contains(key))
                prefs.edit().remove(key).commit(); // must commit()!

            String encryptedValue = prefs.getString(keyDigest, def);
            // A stored value equal to the default is returned as is, without decrypting.
            if (encryptedValue == null || encryptedValue.equals(def))
                return def;

            String password = java.util.Calendar.class.getName(); // just use something
            String decryptedValue = CryptoUtils.decrypt(encryptedValue, password);
            return decryptedValue;

        }


        // Keys never written in encrypted form are read as plain strings.
        return prefs.getString(key, def); // leave any existing cleartext value unchanged
    }

    /**
     * Maps "2", "3" and "4" to the truck classes; "1" and any other string give Auto, and null
     * throws.
     */
    public static TollRates.VehicleType getVehicleType(String vehicleTypeString) {
        TollRates.VehicleType ret = TollRates.VehicleType.Auto;
        if (vehicleTypeString.equals("1"))
            ret = TollRates.VehicleType.Auto;
        else if (vehicleTypeString.equals("2"))
            ret = TollRates.VehicleType.SmallTruck;
        else if (vehicleTypeString.equals("3"))
            ret = TollRates.VehicleType.MediumTruck;
        else if (vehicleTypeString.equals("4"))
            ret = TollRates.VehicleType.LargeTruck;
        return ret;
    }

    /**
     * Calendar days between d1 and now, counted the same in either direction.
     */
    public static int daysSince(Date d1){
        Calendar now = Calendar.getInstance();
        Date nowDate = now.getTime();
        return daysBetween(d1, nowDate);
    }

    public static Toll findTollById(List<Toll> tolls, int tollId) {
        for (Toll toll: tolls) {
            if (toll.tollId == tollId)
                return toll;
        }
        return null;
    }

    public static boolean isOverdue(Date txnTime) {
        int days = daysSince(txnTime);
        // A toll is overdue after more than 7 days: 7 days gives false, 8 gives true.
        return days > 7;
    }

    public static String readRawResource(Resources res, int resourceId) throws IOException {
        InputStream inputStream = res.openRawResource(resourceId);
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder total = new StringBuilder();
        try {
            String line;
            // readLine drops line breaks, so lines are joined with nothing between them: "a" and
            // "b" become "ab". Bytes are decoded with the platform default charset.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            try {
                inputStream.close();
            }
            catch (IOException ioe) {
            }
            try {
                r.close();
            }
            catch (IOException ioe) {
            }
        }
        return total.toString();
    }

    public static String maskNumber(String number) {
        // For "1234567890" this gives "*****7890"; the prefix is always five asterisks, and
        // numbers of four or fewer characters come back unmasked.
        if (number.length() > 4)
            return "*****"+number.substring(number.length()-4);
        return number;
    }

    /**
     * Only stages the value in the editor, so the caller must commit or apply; a new salt and IV
     * on each call mean the stored text changes on every write.
     */
    public static void putEncryptedString(SharedPreferences.Editor prefsEdit, String key, String value) {
        String password = java.util.Calendar.class.getName(); // just use something
        String keyDigest = CryptoUtils.md5Hex(key);
        String encryptedValue = CryptoUtils.encrypt(value, password);
        prefsEdit.putString(keyDigest, encryptedValue);
    }

    public static void scheduleReminderAlarm(Context context) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Three days ahead, which is 259,200,000 ms.
        calendar.setTimeInMillis(System.currentTimeMillis() + 3L*24L*60L*60L*1000L);
        Intent alarmIntent = new Intent(AppConstants.reminderAlarmIntent);
        // Restricting the intent to this package sends the broadcast only to this app's receivers.
        alarmIntent.setPackage(context.getPackageName());
        TollUtils.scheduleAlarm(context, calendar.getTimeInMillis(), alarmIntent);
    }

    public static void scheduleAlarm(Context context, long wakeupTime, Intent alarmIntent) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for any intent equal
        // under Intent.filterEquals (extras are not compared). AlarmManager.set then replaces that
        // earlier alarm rather than adding a second one.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, wakeupTime, alarmPendingIntent);
    }

    public static void showTollNotification(Context context, String title, Spanned message) {
        showNotification(context, title, message, TollListActivity.class);
    }

    public static void showNotification(Context context, String title, Spanned message, Class notificationActivity) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.pritalio.fasttoll.notification";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "New Toll Notifications", NotificationManager.IMPORTANCE_HIGH);
            // Registering an existing channel id again does not reset the user's changes to it, so
            // this runs on every call.
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        }
        else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_road_notification);
        builder.setContentTitle(title);
        // Only the plain text of the Spanned is shown; its formatting is dropped.
        builder.setContentText(message.toString());
        Intent resultIntent = new Intent(context, notificationActivity);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);
        builder.setLights(Color.GREEN, 500, 500);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.build();
        // The fixed id 1 makes each notification replace the previous one instead of stacking.
        notificationManager.notify(1, notification);
    }

    public static String stripHtml(String htmlText) {
        Spanned spanned = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // FROM_HTML_MODE_LEGACY
            spanned = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        else
            spanned = Html.fromHtml(htmlText);
       // Entities are decoded and tags removed, e.g. "A &amp; B" becomes "A & B".
       return spanned.toString();
    }

}
