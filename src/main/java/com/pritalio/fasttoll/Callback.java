/*
 * Receives the values chosen in a time picker or a date picker.
 */
package com.pritalio.fasttoll;

interface Callback {
    public void onTimePicked(int hour, int minute);
    public void onDatePicked(int year, int month, int day);
}
