/*
 * Carries a single TYPE value, so subscribers switch on it to tell login, logout, fleet updates,
 * init and the other app-wide notifications apart.
 */
package com.dorsavia.passenger.event;

/**
 * App-wide notification posted on the EventBus.
 */
public class AppEvent {

    public enum TYPE {
        NOTIFICATION_MESSAGE_AVAILABLE, FLEET_DATA_UPDATED, FLEET_VEHICLE_TYPES_UPDATED, DRAFT_BOOKING_UPDATED,
        INIT_DONE, LOGIN, LOGOUT, DRIVER_INFO_AVAILABLE, USER_MUST_CHANGE_PASSWORD, PASSWORD_CHANGE_SUCCESSFUL
    }

    public final TYPE type;

    public AppEvent(TYPE type) {
        this.type = type;
    }
}
