/*
 * Applies a date picked in the calendar dialog to ConfirmBookingActivity's pickupTime, then
 * redraws the shown date and time and requests a new fare estimate.
 */
package com.dorsavia.passenger;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;

import java.util.Calendar;

/**
 * Sets the date of the pickup, keeping its time.
 */
class DatePickerListener implements CalendarDatePickerDialog.OnDateSetListener {

    final ConfirmBookingActivity activity;

    DatePickerListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        activity.datePickerVisible = false;
        Calendar calendar = Calendar.getInstance();
        // Starting from the current pickup instant keeps its hour and minute, and only year,
        // zero-based month and day are replaced; for example, 14:30 stays 14:30 on the new day.
        calendar.setTimeInMillis(activity.pickupTime);
        calendar.set(year, monthOfYear, dayOfMonth);
        activity.pickupTime = calendar.getTimeInMillis();
        activity.refreshPickupDateTime();
        activity.requestEstimate();
    }
}
