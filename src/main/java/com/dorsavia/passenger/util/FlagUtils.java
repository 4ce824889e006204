package com.dorsavia.passenger.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.dorsavia.android.passenger.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Flags of the country list: one placeholder flag for every known ISO region code.
 */
public class FlagUtils {

    public static Drawable getFlagDrawable(Activity activity, String regionCode) {
        if (regionCode == null || !Arrays.asList(Locale.getISOCountries()).contains(regionCode.toUpperCase(Locale.US))) {
            return null;
        }
        return ContextCompat.getDrawable(activity, R.drawable.ic_flag);
    }
}
