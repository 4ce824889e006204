/*
 * Wraps one android Location so event subscribers receive the new device position.
 */
package com.dorsavia.passenger.event;

import android.location.Location;

/**
 * A new device location.
 */
public class LocationUpdatedEvent {

    public final Location location;

    public LocationUpdatedEvent(Location location) {
        this.location = location;
    }
}
