package com.dorsavia.passenger.constant;

import java.util.Locale;

/**
 * Keys of the values the app keeps in its preferences.
 */
public enum CPrefKeys {
    FLEET_ACCESS_TOKEN, ACTIVE_USER_IS_LOGGED_IN, LAST_VERSION_CHECK_TIMESTAMP, FLEET, LAST_DRAFT_BOOKING,
    USER_ACCOUNT, DEVICE_ID, CARDS;

    public String getKeyStr() {
        return name().toLowerCase(Locale.US);
    }
}
