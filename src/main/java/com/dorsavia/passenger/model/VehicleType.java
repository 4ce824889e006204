package com.dorsavia.passenger.model;

import com.dorsavia.passenger.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vehicle type of the fleet. JSON: {"id", "name", "max_passengers", "max_luggage"}, the maxima
 * optional.
 */
public class VehicleType {

    private final String id;
    private final String name;
    private final Integer maxPassengers;
    private final Integer maxLuggage;

    VehicleType(String id, String name, Integer maxPassengers, Integer maxLuggage) {
        this.id = id;
        this.name = name;
        this.maxPassengers = maxPassengers;
        this.maxLuggage = maxLuggage;
    }

    /** The "any vehicle" choice; not one of the fleet's types. */
    public static VehicleType any() {
        return new VehicleType("any", null, null, null);
    }

    public static VehicleType fromJson(JSONObject json) {
        String id = JsonUtils.getString(json, "id");
        if (id == null) {
            return null;
        }
        return new VehicleType(id, JsonUtils.getString(json, "name"),
                json.isNull("max_passengers") ? null : json.optInt("max_passengers"),
                json.isNull("max_luggage") ? null : json.optInt("max_luggage"));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.putOpt("name", name);
            json.putOpt("max_passengers", maxPassengers);
            json.putOpt("max_luggage", maxLuggage);
        } catch (JSONException e) {
            utilslib.Logger.error("vehicle type serialization failed: " + e);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public boolean hasName() {
        return name != null;
    }

    /** The display name; the cache key. The any type, which has no name, is looked up by its id. */
    public String getName() {
        return name != null ? name : id;
    }

    public boolean hasMaxPassengers() {
        return maxPassengers != null;
    }

    public int getMaxPassengers() {
        return maxPassengers;
    }

    public boolean hasMaxLuggage() {
        return maxLuggage != null;
    }

    public int getMaxLuggage() {
        return maxLuggage;
    }
}
