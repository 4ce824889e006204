/*
 * Keeps vehicle types keyed by name in a LinkedHashMap. The map is loaded from a JSON array in
 * SharedPreferences when the single instance is created, and add and clear write it back in full.
 * Reads go only to memory, and the selected type is looked up by a name stored under a separate
 * preference key.
 */
package com.dorsavia.passenger.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsavia.passenger.model.VehicleType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fleet's vehicle types by name, in memory and in the given preferences as a JSON array.
 */
public class VehicleTypeCache {

    private static final String KEY_TYPES = "vehicle_types";
    private static final String KEY_SELECTED = "selected_vehicle_type";

    private static VehicleTypeCache instance;

    private final SharedPreferences preferences;
    /**
     * Insertion order is kept, so getDefault returns the earliest stored name; re-adding an
     * existing name replaces its value but keeps its position.
     */
    private final Map<String, VehicleType> types = new LinkedHashMap<String, VehicleType>();

    private VehicleTypeCache(SharedPreferences preferences) {
        this.preferences = preferences;
        try {
            JSONArray stored = new JSONArray(preferences.getString(KEY_TYPES, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                // put skips entries without a name, and if the stored string isn't a JSON array
                // the cache starts empty.
                put(VehicleType.fromJson(stored.optJSONObject(i)));
            }
        } catch (JSONException e) {
            utilslib.Logger.error("stored vehicle types unreadable: " + e);
        }
    }

    public static synchronized VehicleTypeCache getInstance(Context context, SharedPreferences preferences) {
        if (instance == null) {
            // Only the first call's preferences are used, and later calls get the same instance
            // whatever they pass.
            instance = new VehicleTypeCache(preferences);
        }
        return instance;
    }

    private boolean put(VehicleType type) {
        if (type == null || !type.hasName()) {
            return false;
        }
        types.put(type.getName(), type);
        return true;
    }

    /** False when the JSON is no named vehicle type. */
    public boolean add(JSONObject json) {
        // A rejected type leaves the stored array untouched.
        if (!put(VehicleType.fromJson(json))) {
            return false;
        }
        persist();
        return true;
    }

    private void persist() {
        JSONArray array = new JSONArray();
        for (VehicleType type : types.values()) {
            array.put(type.toJson());
        }
        preferences.edit().putString(KEY_TYPES, array.toString()).commit();
    }

    public int getCount() {
        return types.size();
    }

    /** A new list the caller may change. */
    public List<VehicleType> getAll() {
        return new ArrayList<VehicleType>(types.values());
    }

    public VehicleType get(String name) {
        return types.get(name);
    }

    public boolean contains(String name) {
        return types.containsKey(name);
    }

    /** The type stored as selected, null when none. */
    public VehicleType getSelected() {
        // A stored name that is no longer in the map gives null.
        return types.get(preferences.getString(KEY_SELECTED, ""));
    }

    /** The first type, null when there is none. */
    public VehicleType getDefault() {
        return types.isEmpty() ? null : types.values().iterator().next();
    }

    public void clear() {
        // The selected-type key is not removed, so it matches again if a type with that name is
        // added later.
        types.clear();
        persist();
    }
}
