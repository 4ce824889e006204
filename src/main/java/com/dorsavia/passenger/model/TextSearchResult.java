package com.dorsavia.passenger.model;

import com.dorsavia.passenger.util.JsonUtils;

import org.json.JSONObject;

/**
 * An address found by the text search; the same JSON as Address.
 */
public class TextSearchResult extends Address {

    TextSearchResult(String name, String text, Location location) {
        super(name, text, location);
    }

    public static TextSearchResult fromJson(JSONObject json) {
        return json == null ? null : new TextSearchResult(JsonUtils.getString(json, "name"),
                JsonUtils.getString(json, "text"), readLocation(json));
    }
}
