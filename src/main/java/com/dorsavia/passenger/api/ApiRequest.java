package com.dorsavia.passenger.api;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** A backend call before it is turned into a Volley request (see RequestFactory). */
public class ApiRequest {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public final Endpoint endpoint;
    public final int id = NEXT_ID.incrementAndGet();
    // sent as URL parameters, the access token among them
    public final Map<String, String> params = new HashMap<String, String>();
    // base URL and path, without parameters
    public final String url;
    // JSON body of a POST request
    final JSONObject body;
    final ServerCallback callback;

    ApiRequest(Endpoint endpoint, String baseUrl, JSONObject body, ServerCallback callback) {
        this.endpoint = endpoint;
        this.url = baseUrl + endpoint.path;
        this.body = body;
        this.callback = callback;
    }

    /** Adds a URL parameter unless the value is null. */
    ApiRequest param(String key, Object value) {
        if (value != null) {
            params.put(key, value.toString());
        }
        return this;
    }

    /** Swaps the user's access token; false when the request carries none. */
    public boolean replaceAccessToken(String newToken) {
        if (!params.containsKey("access_token")) {
            return false;
        }
        params.put("access_token", newToken);
        return true;
    }
}
