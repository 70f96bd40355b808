/*
 * Lets the user enter a toll by hand. The user picks a toll from an autocomplete list, then a date
 * within the last week and a time, and the entry is saved to toll history. Date and time start at
 * the current moment and live in separate int fields that the picker dialogs update through
 * Callback methods. addTollAction runs the form validator, whose listener methods set or clear
 * submitted. Only after that does it build the timestamp, insert the row and open
 * TollListActivity.
 */
package com.pritalio.fasttoll;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.validation.Required;
import lib.validation.form.FormValidator;
import lib.validation.form.ValidationError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ManualAddTollActivity extends android.support.v7.app.AppCompatActivity
        implements Callback, FormValidator.ValidationListener {
    /**
     * Checks the annotated fields; results arrive through onValidationPassed or
     * onValidationFailed.
     */
    FormValidator validator;
    /**
     * This only requires some text; whether a toll was actually chosen is checked through
     * selectedToll in onValidationPassed.
     */
    @Required(order = 1)
    private AutoCompleteTextView tollNameInput;
    /**
     * Set only by a dropdown click; text typed without choosing an item leaves it unchanged.
     */
    private Toll selectedToll = null;

    private TextView timeText;
    private TextView dateText;
    /**
     * Hour is 0-23 and month zero-based, as Calendar gives them; -1 only until onCreate fills them
     * with the current time.
     */
    private int hour = -1;
    private int minute = -1;
    private int year = -1;
    private int month = -1;
    private int day = -1;
    /**
     * Set by onValidationPassed() and cleared on any failed check there or on an error in
     * onValidationFailed(). addTollAction saves
     * only while it is true.
     */
    private boolean submitted = false;

    /**
     * Inserts a history row for tollId with the given timestamp and notifies observers of the new
     * row's URI.
     */
    private void saveToll(int tollId, long createdAtMillis) {
        ContentResolver contentResolver = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("toll", tollId);
        cv.put("creation_date", createdAtMillis);
        Uri uri = contentResolver.insert(TollHistoryContentProvider.tollHistoryUri, cv);
        getContentResolver().notifyChange(uri, null);
    }

    /**
     * Month is zero-based, so it is shifted by one: month 0, day 5 gives "01/05/" followed by the
     * year.
     */
    private String formatDate(int year, int month, int day) {
        return String.format("%02d/%02d/%d", month + 1, day, year);
    }

    /**
     * 24-hour to 12-hour: 0:07 gives 12:07 AM, 12:30 gives 12:30 PM (12 - 12 = 0, shown as 12),
     * 13:05 gives 1:05 PM.
     */
    private String formatTime(int hour, int minute) {
        String ampm = "AM";
        if (hour >= 12) {
            ampm = "PM";
            hour -= 12;
        }
        if (hour == 0) {
            hour = 12;
        }
        return String.format("%d:%02d %s", hour, minute, ampm);
    }

    public void addTollAction(View view) {
        // Continues only if submitted is true after validator.validate(). onValidationPassed() leaves it true only for a
        // chosen toll at a time not in the future.
        validator.validate();
        if (!submitted) return;
        // Date takes the year minus 1900 and a zero-based month, matching the fields, in the
        // default time zone.
        Date dateOfToll = new Date(year - 1900, month, day, hour, minute, 0);
        saveToll(selectedToll.tollId, dateOfToll.getTime());
        Intent intent = new Intent(getApplicationContext(), TollListActivity.class);
        startActivity(intent);
        // finish() removes this screen so Back does not return to the filled form.
        finish();
    }

    @Override
    public void onValidationPassed() {
        // Set first so the accepted path can return early; every rejection falls through to the
        // reset at the end.
        submitted = true;
        if (selectedToll == null) {
            tollNameInput.requestFocus();
            tollNameInput.setError(getString(R.string.msg_error_invalid_toll_name));
        } else {
            Date dateTime = new Date(year - 1900, month, day, hour, minute, 0);
            // A time at or before now is accepted; a later time, possible with today's date and a
            // future hour, flags the date field.
            if (dateTime.getTime() <= System.currentTimeMillis()) {
                return;
            }
            dateText.requestFocus();
            dateText.setError(getString(R.string.invalid_date));
        }
        submitted = false;
    }

    @Override
    public void onTimePicked(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        timeText.setText(formatTime(hour, minute));
    }

    @Override
    public void onValidationFailed(View v, ValidationError<?> error) {
        submitted = false;
        String message = error.getMessage();
        // Display error messages ;)
        if (v instanceof AutoCompleteTextView) {
            // Text fields show the error inline; other views fall back to a toast.
            v.requestFocus();
            ((AutoCompleteTextView) v).setError(message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_add_toll);

        validator = new FormValidator(this);
        validator.setValidationListener(this);

        List<Toll> tolls = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (Toll toll : ((FastTollApp)this.getApplication()).loadTollLocations()) {
            // Only tolls with id below 1000 are offered, and only the first toll with each label,
            // so a shared label appears once.
            if (toll.tollId < 1000 && !labels.contains(toll.label)) {
                tolls.add(toll);
                labels.add(toll.label);
            }
        }
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        // The click listener below captures adapter, so it must stay effectively final.
        TollAdapter adapter = new TollAdapter(this, android.R.layout.simple_dropdown_item_1line, tolls);

        tollNameInput = (AutoCompleteTextView) findViewById(R.id.actv_pick_toll);
        tollNameInput.setAdapter(adapter);
        timeText = (TextView)findViewById(R.id.tv_manualToll_Time);
        timeText.setText(formatTime(hour, minute));
        dateText =(TextView) findViewById(R.id.tv_manualToll_Date);
        dateText.setText(formatDate(year, month, day));
        Button addTollButton = (Button)findViewById(R.id.addTollButton);
        tollNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taking the item from the adapter rather than the text keeps the chosen Toll
                // object with its tollId.
                selectedToll = adapter.getItem(position);
            }
        });
    }

    @Override
    public void onDatePicked(int year, int month, int day) {
        // The month is stored zero-based, exactly as the dialog reports it.
        dateText.setText(formatDate(year, month, day));
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Reads its starting date from arguments keyed by Calendar field constants as strings, as
     * written by showDatePickerDialog, and reports the pick to the host.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        private Callback listener = null;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host activity must implement Callback, or this cast throws ClassCastException.
            listener = (Callback)context;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = getArguments().getInt(Integer.toString(Calendar.YEAR));
            int month = getArguments().getInt(Integer.toString(Calendar.MONTH));
            int day = getArguments().getInt(Integer.toString(Calendar.DAY_OF_MONTH));
            // Opens on the stored date; the limits below allow now back to 7 * 24 * 60 * 60 * 1000
            // = 604800000 ms earlier, with the L keeping the product a long.
            DatePickerDialog dlg = new DatePickerDialog(getActivity(), this, year, month, day);
            // max allowed date is today
            dlg.getDatePicker().setMaxDate(System.currentTimeMillis());
            // min allowed date is max last week
            dlg.getDatePicker().setMinDate(System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L));
            return dlg;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month,
                              int day) {
            if (listener != null) {
                listener.onDatePicked(year, month, day);
            }
        }
    }

    /**
     * Passes the current fields so the dialog opens on the date already chosen.
     */
    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(Integer.toString(Calendar.YEAR), year);
        args.putInt(Integer.toString(Calendar.MONTH), month);
        args.putInt(Integer.toString(Calendar.DAY_OF_MONTH), day);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Same pattern as DatePickerFragment, for hour and minute.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private Callback listener = null;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            listener = (Callback)context;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hour = getArguments().getInt(Integer.toString(Calendar.HOUR_OF_DAY));
            int min = getArguments().getInt(Integer.toString(Calendar.MINUTE));
            // false selects the 12-hour clock, matching formatTime; hourOfDay still comes back as
            // 0-23.
            return new TimePickerDialog(getActivity(), this, hour, min,
                    false);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (listener != null) {
                listener.onTimePicked(hourOfDay, minute);
            }
        }
    }

    /**
     * Passes the current hour and minute so the dialog opens on the time already chosen.
     */
    public void showTimePickerDialog(View v) {
        TimePickerFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(Integer.toString(Calendar.HOUR_OF_DAY), hour);
        args.putInt(Integer.toString(Calendar.MINUTE), minute);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }
}
