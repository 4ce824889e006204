package com.dorsavia.passenger;

import android.widget.SeekBar;

/**
 * Sets the booking's passenger count from its slider (progress plus the minimum).
 */
class PassengerSeekListener implements SeekBar.OnSeekBarChangeListener {

    final ConfirmBookingActivity activity;

    PassengerSeekListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progress set by the activity itself is already on the booking
        if (!fromUser) {
            return;
        }
        int count = progress + activity.minPassengers;
        synchronized (activity.booking) {
            activity.booking.setPassengerCount(count);
        }
        activity.passengerCountText.setText(Integer.toString(count));
        activity.updateVehicleSelection(false);
        activity.requestEstimate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
