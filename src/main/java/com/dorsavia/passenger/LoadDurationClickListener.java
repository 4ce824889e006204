/*
 * Click handler that cycles the booking's load duration in 5-minute steps and writes the new value
 * to the button.
 */
package com.dorsavia.passenger;

import android.view.View;

import java.util.Locale;

/**
 * Steps the booking's load duration by 5 minutes, back to 0 at one hour, shown as "mm:ss".
 */
class LoadDurationClickListener implements View.OnClickListener {

    final ConfirmBookingActivity activity;

    LoadDurationClickListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int seconds;
        synchronized (activity.booking) {
            seconds = activity.booking.hasLoadDuration() ? activity.booking.getLoadDuration() : 0;
            // Adds 300 seconds and wraps at 3600, so 3300 becomes 0 and the values run 300, 600,
            // …, 3300, 0. The read and the write share the booking's lock.
            seconds = (seconds + 300) % 3600;
            activity.booking.setLoadDuration(seconds);
        }
        // Shown as minutes:seconds, e.g. 900 s as "15:00"; the seconds part is always 00 with
        // these steps.
        activity.loadDurationButton.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
    }
}
