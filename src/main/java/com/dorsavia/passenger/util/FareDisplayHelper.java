package com.dorsavia.passenger.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.dorsavia.passenger.model.BookingConfig;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Pickup time and date choices allowed by the fleet's pickup time offsets, and their texts.
 */
public class FareDisplayHelper {

    private final BookingConfig config;

    public FareDisplayHelper(BookingConfig config) {
        this.config = config;
    }

    public boolean isTimeEnabled() {
        return config.getMaxPickupOffsetMinutes() > 0;
    }

    public boolean isDateEnabled() {
        return config.getMaxPickupOffsetMinutes() > TimeUnit.DAYS.toMinutes(1);
    }

    /** Now plus the fleet's minimum pickup offset, epoch ms. */
    public long getDefaultTime() {
        return System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(config.getMinPickupOffsetMinutes());
    }

    public String formatTime(Context context, long time, boolean unused) {
        return DateFormat.getTimeFormat(context).format(new Date(time));
    }

    /** A null time stands for the default time. */
    public String formatDate(Context context, Long time, boolean unused) {
        return DateFormat.getMediumDateFormat(context).format(new Date(time != null ? time : getDefaultTime()));
    }
}
