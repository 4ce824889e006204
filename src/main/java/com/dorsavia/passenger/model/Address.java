/*
 * Holds a place for bookings and converts it to and from a flat JSON object, in which the lat/lng
 * pair becomes a Location only when both values are present. Booking reuses readLocation to read
 * the driver's position the same way.
 */
package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named place with its display text and, when known, its coordinates.
 * JSON: {"name", "text", "lat", "lng"}.
 */
public class Address {

    private String name;
    private String text;
    private Location location;

    public Address(String name, String text, double lat, double lng) {
        this(name, text, new Location(lat, lng));
    }

    Address(String name, String text, Location location) {
        this.name = name;
        this.text = text;
        this.location = location;
    }

    public static Address fromJson(JSONObject json) {
        return json == null ? null : new Address(JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "text"), readLocation(json));
    }

    /** The "lat"/"lng" pair of the object, null when either is missing. */
    static Location readLocation(JSONObject json) {
        // isNull is true for a missing key and for JSON null, so {"lat": 1.5} on its own gives
        // null.
        if (json == null || json.isNull("lat") || json.isNull("lng")) {
            return null;
        }
        return new Location(json.optDouble("lat"), json.optDouble("lng"));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("name", name);
            json.putOpt("text", text);
            // Coordinates are written only when there is a location, which matches readLocation's
            // need for both keys.
            if (location != null) {
                json.put("lat", location.getLatitude());
                json.put("lng", location.getLongitude());
            }
        } catch (JSONException e) {
            utilslib.Logger.error("address serialization failed: " + e);
        }
        return json;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSet() {
        // Depends on the text alone; an address with coordinates but no text is not set.
        return !TextUtils.isEmpty(text);
    }

    public String getText() {
        // Text that is null or empty shows as the "---" placeholder.
        return isSet() ? text : "---";
    }

    public boolean hasLocation() {
        return location != null;
    }

    public Location getLocation() {
        return location;
    }
}
