package com.dorsavia.passenger.event;

import android.text.TextUtils;

import com.dorsavia.passenger.api.Endpoint;

import org.json.JSONObject;

/**
 * The reply to a backend request, successful or not. statusCode is the HTTP status, 0 when there
 * was no response.
 */
public class RequestFailedEvent {

    public final int requestId;
    public final Endpoint type;
    public final int statusCode;
    public final JSONObject json;

    public RequestFailedEvent(int requestId, Endpoint type, int statusCode, JSONObject json) {
        this.requestId = requestId;
        this.type = type;
        this.statusCode = statusCode;
        this.json = json != null ? json : new JSONObject();
    }

    public boolean isError() {
        return statusCode < 200 || statusCode > 299;
    }

    /** A message from the server takes precedence over the given default. */
    public String getErrorMessage(String defaultMessage) {
        String message = json.optString("message");
        return TextUtils.isEmpty(message) ? defaultMessage : message;
    }
}
