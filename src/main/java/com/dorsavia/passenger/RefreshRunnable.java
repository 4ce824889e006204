package com.dorsavia.passenger;

import java.util.concurrent.TimeUnit;

/**
 * Refreshes the fare estimate every minute while ConfirmBookingActivity is resumed.
 */
class RefreshRunnable implements Runnable {

    final ConfirmBookingActivity activity;

    RefreshRunnable(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.requestEstimate();
        activity.getHandler().postDelayed(this, TimeUnit.MINUTES.toMillis(1) - 10);
    }
}
