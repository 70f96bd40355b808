/*
 * Tests manual toll entry and private-data deletion, reached through the settings screen under
 * Robolectric. For manual entry, a name is typed into the AutoCompleteTextView, the test waits for
 * the background filter, picks a suggestion, then sets a date and time. Adding must write exactly
 * one history row, and invalid input must write none. Rows are read straight from the content
 * provider, and preferences straight from the shared file.
 */
package com.pritalio.fasttoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings from the start screen, as its settings button does. */
    private ActivitySettings openSettings() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // showSettings only records a start intent. The settings activity is built from that
        // intent.
        start.showSettings(null);
        Intent intent = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
    }

    private static void click(ActivitySettings settings, String key) {
        Preference preference = settings.findPreference(key);
        // The preference's listener is called directly, without going through the preference list
        // view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private ManualAddTollActivity openManualAdd() {
        return Robolectric.buildActivity(ManualAddTollActivity.class).setup().get();
    }

    /** Types text and waits for the filter, which runs on its own thread, to publish. */
    private static AutoCompleteTextView type(Activity activity, String text) throws Exception {
        AutoCompleteTextView input = activity.findViewById(R.id.actv_pick_toll);
        // Focus is set before typing, as when the user taps the field.
        input.requestFocus();
        input.setText(text);
        // 50 rounds of 20 ms, about 1 second, each draining the main looper so filter results
        // posted back from the filter thread are applied.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return input;
    }

    private static List<String> offered(AutoCompleteTextView input) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = input.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Labels may contain HTML, so they are stripped before comparing.
            labels.add(TollUtils.stripHtml(((Toll) adapter.getItem(i)).label));
        }
        return labels;
    }

    /** The history rows as "toll at creation_date". */
    private static List<String> history() {
        List<String> rows = new ArrayList<>();
        // The projection fixes column 0 as toll and column 1 as creation_date.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                TollHistoryContentProvider.tollHistoryUri, new String[] {"toll", "creation_date"},
                null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getInt(0) + " at " + cursor.getLong(1));
            }
        }
        return rows;
    }

    @Test
    public void addsAPickedTollAtTheChosenDateAndTime() throws Exception {
        ActivitySettings settings = openSettings();
        click(settings, "manuallyAddToll");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ManualAddTollActivity activity =
                Robolectric.buildActivity(ManualAddTollActivity.class, intent).setup().get();

        AutoCompleteTextView input = type(activity, "main");
        // "main" matches "Main St" despite the case difference, and only that toll.
        assertEquals(List.of("Plaza 1 Main St"), offered(input));
        // Robolectric reports the window as not visible, so the filter does not open the list
        // itself: open it and pick the offered row as the user would.
        input.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        input.setListSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        input.performCompletion();
        assertEquals("Plaza 1 Main St", input.getText().toString());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        int year = yesterday.get(Calendar.YEAR), month = yesterday.get(Calendar.MONTH);
        int day = yesterday.get(Calendar.DAY_OF_MONTH);
        // The month is Calendar's zero-based month, passed on as the date picker would give it.
        activity.onDatePicked(year, month, day);
        activity.onTimePicked(10, 30);
        activity.findViewById(R.id.addTollButton).performClick();

        Calendar chosen = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the expected time is exactly 10:30:00.000
        // yesterday in the JVM's zone.
        chosen.clear();
        chosen.set(year, month, day, 10, 30, 0);
        assertEquals(List.of("1 at " + chosen.getTimeInMillis()), history());
        // A successful add moves on to the toll list.
        assertEquals(TollListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusesAnEmptyFieldAndAnUnpickedName() throws Exception {
        ManualAddTollActivity activity = openManualAdd();
        AutoCompleteTextView input = activity.findViewById(R.id.actv_pick_toll);
        activity.findViewById(R.id.addTollButton).performClick();
        assertEquals("This field is required.", input.getError().toString());

        // A full name typed without picking a suggestion is refused.
        type(activity, "Plaza 2 River Rd");
        activity.findViewById(R.id.addTollButton).performClick();
        assertEquals(activity.getString(R.string.msg_error_invalid_toll_name), input.getError().toString());

        // Neither refusal writes a row or opens a screen.
        assertEquals(List.of(), history());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void filterOffersOnlyMatchingPlainLabels() throws Exception {
        ManualAddTollActivity activity = openManualAdd();
        AutoCompleteTextView input = type(activity, "1 main");
        assertEquals(List.of("Plaza 1 Main St"), offered(input));
        // A single letter matches inside any label. Only the Airport and South labels contain "o".
        input = type(activity, "o");
        assertEquals(List.of("Plaza 3 Airport Exit", "Plaza 4 South Ave"), offered(input));
    }

    @Test
    public void deletePrivateDataKeepsOnlyTheVehicleType() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppConstants.sharedPreferencesFile, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        // The vehicle type is stored next to private fields to check that it is kept.
        TollUtils.putEncryptedString(edit, AppConstants.prefVehicleType, "3");
        TollUtils.putEncryptedString(edit, AppConstants.prefLastName, "Smith");
        TollUtils.putEncryptedString(edit, AppConstants.prefLicensePlate, "AB123");
        TollUtils.putEncryptedString(edit, AppConstants.prefCreditCardNumber, "4111111111111111");
        edit.commit();

        ActivitySettings settings = openSettings();
        click(settings, "deletePrivateData");
        // The delete action first asks for confirmation, and this is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3", TollUtils.getStoredString(prefs, AppConstants.prefVehicleType));
        // A deleted key reads back as "" through getStoredString.
        assertEquals("", TollUtils.getStoredString(prefs, AppConstants.prefLastName));
        assertEquals("", TollUtils.getStoredString(prefs, AppConstants.prefLicensePlate));
        assertEquals("", TollUtils.getStoredString(prefs, AppConstants.prefCreditCardNumber));
        // Exactly one key must remain in the file.
        assertEquals(1, prefs.getAll().size());
    }
}
