/*
 * Builds and sends the app's backend calls. request picks the base URL by the endpoint's token
 * kind and adds the user's access token, json assembles POST bodies, and point formats
 * coordinates; the public methods combine these per endpoint. Token calls return null without
 * sending when their input is missing, while the other calls always send and return an int id.
 */
package com.dorsavia.passenger.api;

import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.manager.FleetManager;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.Booking;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.NewCardData;
import com.dorsavia.passenger.model.UserAccount;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Locale;

import utilslib.Logger;

/**
 * Sends every call to the app's backend through AppController's request queue and returns the
 * request id; the reply reaches the callback and the EventBus as a RequestFailedEvent.
 */
public class EstimateRequester {

    /** Builds a request; one sent on the user's behalf carries the user's access token. */
    static ApiRequest request(Endpoint endpoint, BookingConfig config, UserAccount user,
            JSONObject body, ServerCallback callback) {
        // Geo endpoints go to the geo service's base URL and every other kind to the API URL;
        // ApiRequest appends the endpoint path to it.
        ApiRequest r = new ApiRequest(endpoint,
                endpoint.token != Endpoint.GEO ? config.getApiUrl() : config.getGeoApiUrl(), body, callback);
        // A null user means no token parameter at all. A user whose token is null gets none
        // either, because param skips null values, and RequestFactory then won't start a token
        // refresh on a 401 for that request.
        if (user != null) {
            r.param("access_token", user.getAccessToken());
        }
        return r;
    }

    static int send(ApiRequest r) {
        AppController.getInstance().addToRequestQueue(r);
        // The id comes from ApiRequest's counter at construction, so it is distinct per request
        // and known before any reply arrives.
        return r.id;
    }

    /** A JSON object of the given key/value pairs; null values are left out. */
    static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            // Arguments alternate key then value, so the count is expected to be even and each
            // even-index item a String.
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // On a JSONException the pairs put so far are kept, and the partial object is still
            // returned.
            Logger.error("[API] building a request body failed");
        }
        return o;
    }

    static String point(LatLng p) {
        // For example, latitude 52.5 and longitude 13.4 become "52.5,13.4"; null stays null, so
        // the URL parameter is dropped.
        return p == null ? null : p.latitude + "," + p.longitude;
    }

    private static JSONObject toJson(Address a) {
        return a == null ? null : a.toJson();
    }

    //
    // token calls: sent without the token hold-back, null when nothing was sent
    //

    public static Integer requestFleetToken(BookingConfig config, ServerCallback callback) {
        // Without a client id no request is sent, and null is returned instead of an id.
        if (config == null || TextUtils.isEmpty(config.getClientId())) {
            return null;
        }
        return send(request(Endpoint.FLEET_AUTH_CODE, config, null,
                json("client_id", config.getClientId(), "client_secret", config.getClientSecret()), callback));
    }

    public static Integer exchangeAuthCode(BookingConfig config, String authCode, ServerCallback callback) {
        // An empty or null code sends nothing and returns null.
        if (TextUtils.isEmpty(authCode)) {
            return null;
        }
        return send(request(Endpoint.FLEET_ACCESS_TOKEN, config, null, json("code", authCode), callback));
    }

    public static Integer refreshAccessToken(BookingConfig config, String refreshToken, ServerCallback callback) {
        // An empty or null refresh token sends nothing and returns null.
        if (TextUtils.isEmpty(refreshToken)) {
            return null;
        }
        return send(request(Endpoint.USER_TOKEN_REFRESH, config, null, json("refresh_token", refreshToken), callback));
    }

    //
    // account
    //

    public static int requestLogin(BookingConfig config, UserAccount user, ServerCallback callback) {
        // Credentials travel in the JSON body, and null is passed as the user, so no access token
        // is attached even though a user is given.
        return send(request(Endpoint.PASSENGER_LOGIN, config, null,
                json("login_id", user.getLoginId(), "password", user.getPassword()), callback));
    }

    public static int requestUserParamsByCode(BookingConfig config, String authCode, ServerCallback callback) {
        return send(request(Endpoint.PASSENGER_TOKEN, config, null, json("code", authCode), callback));
    }

    public static int createAccount(BookingConfig config, UserAccount user, ServerCallback callback) {
        return send(request(Endpoint.PASSENGER_CREATE, config, null, json("name", user.getName(),
                "email", user.getEmail(), "phone", user.getPhone(), "password", user.getPassword()), callback));
    }

    public static int requestPasswordReset(BookingConfig config, String email, ServerCallback callback) {
        return send(request(Endpoint.PASSWORD_RESET, config, null, json("email", email), callback));
    }

    public static int changePassword(BookingConfig config, String loginId, String oldPassword,
            String newPassword, ServerCallback callback) {
        return send(request(Endpoint.PASSWORD_CHANGE, config, null, json("login_id", loginId,
                "old_password", oldPassword, "new_password", newPassword), callback));
    }

    public static int requestUserParams(BookingConfig config, UserAccount user, ServerCallback callback) {
        return send(request(Endpoint.USER_PARAMS, config, user, null, callback));
    }

    public static int requestAppSettings(UserAccount user, ServerCallback callback) {
        // Takes the fleet parameters from FleetManager rather than from the caller, so this call
        // needs no config argument.
        BookingConfig config = FleetManager.getInstance(AppController.getInstance()).getFleetParams();
        return send(request(Endpoint.APP_SETTINGS, config, user, null, callback));
    }

    public static int requestFleetParams(BookingConfig config, UserAccount user, String sessionToken,
            String deviceId, ServerCallback callback) {
        // Session token and device id are URL parameters next to the user's token, and either one
        // is left out when null.
        return send(request(Endpoint.PASSENGER_FLEET_PARAMS, config, user, null, callback)
                .param("session_token", sessionToken).param("device_id", deviceId));
    }

    //
    // fleet
    //

    public static int fetchFleetParams(BookingConfig config, ServerCallback callback) {
        return send(request(Endpoint.FLEET_PARAMS, config, null, null, callback));
    }

    public static int fetchVehicleTypes(BookingConfig config, ServerCallback callback) {
        return send(request(Endpoint.VEHICLE_TYPES, config, null, null, callback));
    }

    public static int fetchNearbyDrivers(BookingConfig config, LatLng center, ServerCallback callback) {
        return send(request(Endpoint.NEARBY_DRIVERS, config, null, null, callback).param("location", point(center)));
    }

    /** fare estimate */
    public static int sendRequest(BookingConfig config, Address pickup, Address dropoff, Long pickupTime,
            String vehicleTypeId, PAYMENT_METHOD paymentMethod, String voucher, int luggage, int passengers,
            ServerCallback callback) {
        // pickup and dropoff become nested objects, and pickupTime and voucher are omitted when
        // null, while luggage and passengers are always sent. The payment method name is
        // lower-cased with Locale.US so the value does not depend on the device language.
        return send(request(Endpoint.FARE_ESTIMATE, config, null, json("pickup", toJson(pickup),
                "dropoff", toJson(dropoff), "pickup_time", pickupTime, "vehicle_type", vehicleTypeId,
                "payment_method", paymentMethod == null ? null : paymentMethod.name().toLowerCase(Locale.US),
                "voucher", voucher, "luggage", luggage, "passengers", passengers), callback));
    }

    public static int validateVoucher(BookingConfig config, String code, ServerCallback callback) {
        return send(request(Endpoint.VOUCHER_VALIDATE, config, null, null, callback).param("code", code));
    }

    //
    // bookings: replies without a callback are handled by BookingManager by their type
    //

    public static int createBooking(BookingConfig config, UserAccount user, Booking booking) {
        // No callback is passed, so the reply reaches only EventBus subscribers; the body uses the
        // booking's PERSIST_TO_DEVICE serialization.
        return send(request(Endpoint.PAPI_BOOKINGS_POST_NEW, config, user,
                booking.toJson(Booking.SERIALIZATION_TARGET.PERSIST_TO_DEVICE), null));
    }

    /** cancels the booking */
    public static int cancelBooking(BookingConfig config, UserAccount user, String bookingId,
            String paymentToken, ServerCallback callback) {
        return send(request(Endpoint.PAPI_BOOKINGS_CANCEL, config, user,
                json("pk", bookingId, "payment_token", paymentToken), callback));
    }

    public static int getBooking(BookingConfig config, UserAccount user, String bookingId) {
        return send(request(Endpoint.PAPI_BOOKINGS_GET_SINGLE, config, user, null, null).param("pk", bookingId));
    }

    public static int getBookings(BookingConfig config, UserAccount user, String statusFilter, int limit, int offset) {
        // limit and offset are ints and so always present, while a null status filter is left out.
        return send(request(Endpoint.PAPI_BOOKINGS_GET_ALL, config, user, null, null)
                .param("status", statusFilter).param("limit", limit).param("offset", offset));
    }

    public static int trackBookings(BookingConfig config, UserAccount user, Collection<String> bookingIds) {
        // The ids go as a JSON array under pks, in the collection's iteration order.
        return send(request(Endpoint.PAPI_BOOKINGS_TRACK, config, user,
                json("pks", new JSONArray(bookingIds)), null));
    }

    //
    // cards
    //

    public static int createCard(BookingConfig config, UserAccount user, NewCardData card, ServerCallback callback) {
        return send(request(Endpoint.CARDS_CREATE, config, user, card.toJson(), callback));
    }

    public static int getCards(BookingConfig config, UserAccount user, ServerCallback callback) {
        return send(request(Endpoint.CARDS_GET_ALL, config, user, null, callback));
    }
}
