/*
 * Wraps the four address and route calls of the geo service. Each one builds a request with
 * EstimateRequester against the geo base URL, without a user and so without an access token, and
 * sends it. Its ServerCallback then turns the RequestFailedEvent into a plain result for a
 * listener. A failed call reaches the listener as null rather than as an error.
 */
package com.dorsavia.passenger.api;

import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.AddressSuggestion;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.TextSearchResult;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** The address and route service (geo_api_url); its requests skip the token hold-back. */
public class AddressApi {

    /**
     * location and radiusMeters are optional: param drops a URL parameter whose value is null, and
     * point turns a LatLng into "lat,lng".
     */
    public static void autocomplete(BookingConfig config, String query, LatLng location, Integer radiusMeters,
            final AutocompleteListener listener) {
        EstimateRequester.send(EstimateRequester.request(Endpoint.PLACES_AUTOCOMPLETE, config, null, null,
                new ServerCallback() {
                    @Override
                    protected void onResponse(RequestFailedEvent e) {
                        JSONArray predictions = e.isError() ? null : e.json.optJSONArray("predictions");
                        List<AddressSuggestion> suggestions = null;
                        // A missing predictions array gives null, while a reply whose entries all
                        // fail to parse gives an empty list, so listeners can tell a failure from
                        // no usable match.
                        if (predictions != null) {
                            suggestions = new ArrayList<AddressSuggestion>();
                            for (int i = 0; i < predictions.length(); i++) {
                                AddressSuggestion s = AddressSuggestion.fromJson(predictions.optJSONObject(i));
                                if (s != null) {
                                    suggestions.add(s);
                                }
                            }
                        }
                        listener.onAutocompleteResult(suggestions);
                    }
                }).param("input", query).param("location", EstimateRequester.point(location))
                .param("radius", radiusMeters));
    }

    /** place details of a suggestion */
    public static void search(BookingConfig config, AddressSuggestion suggestion, final AddressDetailsListener listener) {
        // Looks up the place by its id, and the listener gets null for any error reply.
        EstimateRequester.send(EstimateRequester.request(Endpoint.PLACES_DETAILS, config, null, null,
                new ServerCallback() {
                    @Override
                    protected void onResponse(RequestFailedEvent e) {
                        listener.onAddressDetails(e.isError() ? null : Address.fromJson(e.json.optJSONObject("result")));
                    }
                }).param("place_id", suggestion.getPlaceId()));
    }

    /** text search for a suggestion, the fallback of the details lookup */
    public static void search(BookingConfig config, AddressSuggestion suggestion,
            final AddressTextSearchListener listener) {
        EstimateRequester.send(EstimateRequester.request(Endpoint.PLACES_TEXT_SEARCH, config, null, null,
                new ServerCallback() {
                    @Override
                    protected void onResponse(RequestFailedEvent e) {
                        JSONArray results = e.isError() ? null : e.json.optJSONArray("results");
                        // Only the first entry of the results array is used and the rest are
                        // ignored.
                        listener.onTextSearchResult(results == null ? null
                                : TextSearchResult.fromJson(results.optJSONObject(0)));
                    }
                }).param("query", suggestion.getDescription()));
    }

    public static void getRoute(BookingConfig config, LatLng start, LatLng end, final DurationCallback callback) {
        EstimateRequester.send(EstimateRequester.request(Endpoint.ROUTE_DURATION, config, null, null,
                new ServerCallback() {
                    @Override
                    protected void onResponse(RequestFailedEvent e) {
                        // Null on error or when the reply has no duration key; optInt yields 0
                        // when the value is present but not a number, so {"duration": "n/a"}
                        // reports 0.
                        callback.onResult(e.isError() || !e.json.has("duration") ? null : e.json.optInt("duration"));
                    }
                }).param("origin", EstimateRequester.point(start))
                .param("destination", EstimateRequester.point(end)));
    }
}
