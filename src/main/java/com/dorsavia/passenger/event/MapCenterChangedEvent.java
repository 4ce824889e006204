package com.dorsavia.passenger.event;

import com.google.android.gms.maps.model.LatLng;

/**
 * The main view's map centre moved.
 */
public class MapCenterChangedEvent {

    public final LatLng center;

    public MapCenterChangedEvent(LatLng center) {
        this.center = center;
    }
}
