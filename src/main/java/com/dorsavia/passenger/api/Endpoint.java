package com.dorsavia.passenger.api;

import com.android.volley.Request.Method;

/** One constant per backend call: HTTP method, path and the token it carries. */
public enum Endpoint {
    // token calls: our API, sent without any token and never held back
    FLEET_AUTH_CODE(Method.POST, "/oauth/authorize", Endpoint.TOKEN),
    FLEET_ACCESS_TOKEN(Method.POST, "/oauth/token", Endpoint.TOKEN),
    USER_TOKEN_REFRESH(Method.POST, "/passenger/token/refresh", Endpoint.TOKEN),
    // calls carrying the fleet access token
    PASSENGER_LOGIN(Method.POST, "/passenger/login", Endpoint.FLEET),
    PASSENGER_TOKEN(Method.POST, "/passenger/token", Endpoint.FLEET),
    PASSENGER_CREATE(Method.POST, "/passenger/accounts", Endpoint.FLEET),
    PASSWORD_RESET(Method.POST, "/passenger/password/reset", Endpoint.FLEET),
    PASSWORD_CHANGE(Method.POST, "/passenger/password/change", Endpoint.FLEET),
    FLEET_PARAMS(Method.GET, "/fleet/params", Endpoint.FLEET),
    VEHICLE_TYPES(Method.GET, "/fleet/vehicle-types", Endpoint.FLEET),
    FARE_ESTIMATE(Method.POST, "/fare/estimate", Endpoint.FLEET),
    VOUCHER_VALIDATE(Method.GET, "/vouchers/validate", Endpoint.FLEET),
    NEARBY_DRIVERS(Method.GET, "/drivers/nearby", Endpoint.FLEET),
    // calls carrying the user's access token
    USER_PARAMS(Method.GET, "/passenger/params", Endpoint.USER),
    APP_SETTINGS(Method.GET, "/passenger/settings", Endpoint.USER),
    PASSENGER_FLEET_PARAMS(Method.GET, "/passenger/fleet", Endpoint.USER),
    PAPI_BOOKINGS_POST_NEW(Method.POST, "/bookings", Endpoint.USER),
    PAPI_BOOKINGS_GET_SINGLE(Method.GET, "/bookings/get", Endpoint.USER),
    PAPI_BOOKINGS_GET_ALL(Method.GET, "/bookings", Endpoint.USER),
    PAPI_BOOKINGS_TRACK(Method.POST, "/bookings/track", Endpoint.USER),
    PAPI_BOOKINGS_CANCEL(Method.POST, "/bookings/cancel", Endpoint.USER),
    PAPI_BOOKINGS_UPDATE_PAYMENT(Method.POST, "/bookings/payment", Endpoint.USER),
    CARDS_CREATE(Method.POST, "/cards", Endpoint.USER),
    CARDS_GET_ALL(Method.GET, "/cards", Endpoint.USER),
    // address and route service: not our API
    PLACES_AUTOCOMPLETE(Method.GET, "/geo/autocomplete", Endpoint.GEO),
    PLACES_DETAILS(Method.GET, "/geo/details", Endpoint.GEO),
    PLACES_TEXT_SEARCH(Method.GET, "/geo/textsearch", Endpoint.GEO),
    ROUTE_DURATION(Method.GET, "/geo/route", Endpoint.GEO);

    static final int TOKEN = 0, FLEET = 1, USER = 2, GEO = 3;

    final int method;
    final String path;
    final int token;

    Endpoint(int method, String path, int token) {
        this.method = method;
        this.path = path;
        this.token = token;
    }

    /** Calls that take part in AppController's token hold-back: those that carry a token. */
    public boolean isOurApi() {
        return token == FLEET || token == USER;
    }

    public boolean acceptsFleetAccessToken() {
        return token == FLEET;
    }
}
