/*
 * An immutable latitude and longitude pair that converts to a map LatLng and prints as "lat,lng".
 */
package com.dorsavia.passenger.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A pair of coordinates.
 */
public class Location {

    private final double latitude;
    private final double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        // Example: 52.5 and 13.4 print as "52.5,13.4".
        return latitude + "," + longitude;
    }
}
