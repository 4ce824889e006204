// Stand-in for the analytics service's event attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventAttributes {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public EventAttributes put(String key, String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
