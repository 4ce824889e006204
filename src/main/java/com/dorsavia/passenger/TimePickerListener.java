/*
 * Applies a time picked in the time dialog to ConfirmBookingActivity's pickupTime, then redraws
 * the shown date and time and requests a new fare estimate.
 */
package com.dorsavia.passenger;

import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;

import java.util.Calendar;

/**
 * Sets the time of the pickup, keeping its date.
 */
class TimePickerListener implements TimePickerDialogFragment.TimePickerDialogHandler {

    final ConfirmBookingActivity activity;

    TimePickerListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        // With no pickup time set yet, today's date is used.
        if (activity.pickupTime != null) {
            calendar.setTimeInMillis(activity.pickupTime);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so picking 09:15 gives exactly 09:15:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        activity.pickupTime = calendar.getTimeInMillis();
        activity.refreshPickupDateTime();
        activity.requestEstimate();
    }
}
