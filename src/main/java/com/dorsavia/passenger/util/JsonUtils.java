package com.dorsavia.passenger.util;

import org.json.JSONObject;

/**
 * JSON reading helpers.
 */
public class JsonUtils {

    /** The value as a string, null when the object is null or the key is missing or null. */
    public static String getString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key);
    }
}
