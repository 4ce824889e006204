package com.dorsavia.passenger;

/**
 * Requests the first fare estimate of ConfirmBookingActivity.
 */
class EstimateRunnable implements Runnable {

    final ConfirmBookingActivity activity;

    EstimateRunnable(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.requestEstimate();
    }
}
