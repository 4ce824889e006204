package com.dorsavia.passenger;

import android.widget.SeekBar;

/**
 * Sets the booking's luggage count from its slider (progress plus the minimum).
 */
class LuggageSeekListener implements SeekBar.OnSeekBarChangeListener {

    final ConfirmBookingActivity activity;

    LuggageSeekListener(ConfirmBookingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progress set by the activity itself is already on the booking
        if (!fromUser) {
            return;
        }
        int count = progress + activity.minLuggage;
        synchronized (activity.booking) {
            activity.booking.setLuggageCount(count);
        }
        activity.luggageCountText.setText(Integer.toString(count));
        activity.updateVehicleSelection(true);
        activity.requestEstimate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
