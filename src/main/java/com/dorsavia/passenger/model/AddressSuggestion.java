/*
 * Immutable autocomplete entry built from JSON by fromJson, which maps "place_id", "name" and
 * "description" onto final fields; the package-private constructor keeps any other creation inside
 * the model package.
 */
package com.dorsavia.passenger.model;

import com.dorsavia.passenger.util.JsonUtils;

import org.json.JSONObject;

/**
 * An autocomplete result. JSON: {"place_id", "name", "description"}.
 */
public class AddressSuggestion {

    private final String placeId;
    private final String name;
    private final String description;

    AddressSuggestion(String placeId, String name, String description) {
        this.placeId = placeId;
        this.name = name;
        this.description = description;
    }

    public static AddressSuggestion fromJson(JSONObject json) {
        // A null object gives null rather than an empty suggestion.
        return json == null ? null : new AddressSuggestion(JsonUtils.getString(json, "place_id"),
                JsonUtils.getString(json, "name"), JsonUtils.getString(json, "description"));
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
