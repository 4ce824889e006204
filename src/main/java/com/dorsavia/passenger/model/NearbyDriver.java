/*
 * Parses a nearby driver's position, status, ETA and vehicle type from one JSON object into an
 * immutable value; the optional parts are kept as null or -1 and tested through the has methods.
 */
package com.dorsavia.passenger.model;

import org.json.JSONObject;

/**
 * A driver near the map centre. JSON: {"lat", "lng", "status": "available"|"busy"|"offline",
 * "eta": seconds (optional), "vehicle_type": vehicle type}.
 */
public class NearbyDriver {

    /**
     * Boxed so that status can be null; getStatus returns one of these three or null.
     */
    public static final Integer AVAILABLE = 1, BUSY = 2, OFFLINE = 3;

    private final Location location;
    private final Integer status;
    private final int eta;
    private final VehicleType vehicleType;

    NearbyDriver(Location location, Integer status, int eta, VehicleType vehicleType) {
        this.location = location;
        this.status = status;
        this.eta = eta;
        this.vehicleType = vehicleType;
    }

    /** Null when the JSON holds no coordinates. */
    public static NearbyDriver fromJson(JSONObject json) {
        Location location = Address.readLocation(json);
        if (location == null) {
            return null;
        }
        String s = json.optString("status");
        // Any other or missing status text maps to null, which makes hasStatus false.
        Integer status = "available".equals(s) ? AVAILABLE : "busy".equals(s) ? BUSY : "offline".equals(s) ? OFFLINE : null;
        // -1 marks a missing ETA and is the value hasEta tests against.
        return new NearbyDriver(location, status, json.optInt("eta", -1),
                VehicleType.fromJson(json.optJSONObject("vehicle_type")));
    }

    public Location getLocation() {
        return location;
    }

    public boolean hasEta() {
        return eta != -1;
    }

    /** Seconds, -1 when unknown. */
    public int getEta() {
        return eta;
    }

    public boolean hasStatus() {
        return status != null;
    }

    public Integer getStatus() {
        return status;
    }

    public boolean hasVehicleType() {
        return vehicleType != null;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }
}
