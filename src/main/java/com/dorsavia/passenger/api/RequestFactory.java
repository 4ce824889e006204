/*
 * Converts an ApiRequest into a Volley request. build fixes the URL and body, toEvent turns any
 * reply or error into a RequestFailedEvent, and deliver hands that event either to AppController's
 * token procedures or to the callback and then the EventBus.
 */
package com.dorsavia.passenger.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.event.RequestFailedEvent;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import de.greenrobot.event.EventBus;

/** Turns an ApiRequest into a Volley request whose reply becomes a RequestFailedEvent. */
public class RequestFactory {

    public static Request build(final ApiRequest r) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(r.url);
        char separator = '?';
        // Parameters come from a HashMap, so their order is unspecified; URLEncoder turns a space
        // into '+', so input "main st" becomes ?input=main+st.
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            url.append(separator).append(URLEncoder.encode(p.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            separator = '&';
        }
        // Encoded once here so getBody returns the same bytes on every call; a null body stays
        // null, as for GET requests.
        final byte[] body = r.body == null ? null : r.body.toString().getBytes("UTF-8");

        Request<RequestFailedEvent> request = new Request<RequestFailedEvent>(r.endpoint.method, url.toString(), null) {
            @Override
            protected Response<RequestFailedEvent> parseNetworkResponse(NetworkResponse response) {
                return Response.success(toEvent(r, response), null);
            }

            @Override
            protected void deliverResponse(RequestFailedEvent e) {
                deliver(r, e);
            }

            @Override
            public void deliverError(VolleyError error) {
                // Without a network response, for example on a timeout, the event gets status 0
                // and an empty JSON object.
                deliver(r, toEvent(r, error.networkResponse));
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body;
            }
        };
        // an error reply is final: no retries, no cache
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        request.setShouldCache(false);
        return request;
    }

    static RequestFailedEvent toEvent(ApiRequest r, NetworkResponse response) {
        JSONObject json = new JSONObject();
        if (response != null && response.data != null) {
            try {
                json = new JSONObject(new String(response.data, "UTF-8"));
            } catch (Exception e) {
                utilslib.Logger.debug("[API] reply of request " + r.id + " is no JSON object");
            }
        }
        return new RequestFailedEvent(r.id, r.endpoint, response == null ? 0 : response.statusCode, json);
    }

    /** Runs on the main thread: token replies start the token procedures, the rest is delivered. */
    static void deliver(ApiRequest r, RequestFailedEvent e) {
        // A matching 401 goes to AppController and returns early, so neither the callback nor the
        // EventBus sees it. Fleet calls react to invalid_fleet_token, and user calls react to
        // token_expired, but only if they carried an access_token parameter.
        if (e.statusCode == 401 && r.endpoint.isOurApi()) {
            String error = e.json.optString("error");
            if (r.endpoint.acceptsFleetAccessToken() && "invalid_fleet_token".equals(error)) {
                AppController.getInstance().requestFleetAccessToken(e);
                return;
            }
            if (!r.endpoint.acceptsFleetAccessToken() && "token_expired".equals(error)
                    && r.params.containsKey("access_token")) {
                AppController.getInstance().refreshAccessToken(e);
                return;
            }
        }
        // The callback runs before the EventBus post, so it sees the event first.
        if (r.callback != null) {
            r.callback.onResponse(e);
        }
        EventBus.getDefault().post(e);
    }
}
