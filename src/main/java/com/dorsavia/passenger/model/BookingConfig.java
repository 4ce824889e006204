/*
 * Holds the fleet's settings as one JSON object and answers typed questions about it: payment
 * options, booking form options, vehicle icons, localized texts, support contacts and service
 * URLs. fromJson copies a reply's keys over the held object, and merge adds drawable names from
 * the app settings into "vehicle_icons". While the held and incoming icon values are both JSON
 * objects, new ids are folded into the held object, so either call may come first without losing
 * the other's icons; for an id present in both, the later call wins. Each getter reads its key on
 * every call with the org.json opt methods, so a missing key yields false, 0, an empty string or
 * the stated default instead of an exception. The card sync flag lives beside the JSON and is not
 * carried by fromJson or toJson.
 */
package com.dorsavia.passenger.model;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.constant.CommonParams.DROPOFF_MODE;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_GATEWAY_OPERATOR;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_METHOD;
import com.dorsavia.passenger.constant.CommonParams.PAYMENT_MODE;
import com.dorsavia.passenger.util.JsonUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fleet configuration: the fleet parameters JSON, read key by key.
 */
public class BookingConfig {

    /**
     * Starts empty so every getter answers with its default before the first fromJson.
     */
    private JSONObject json = new JSONObject();
    /**
     * Changed only through setCardSynced.
     */
    private boolean cardSynced = false;

    public static BookingConfig create() {
        return new BookingConfig();
    }

    /** Copies the given keys over the held ones; false when the JSON is rejected. */
    public boolean fromJson(JSONObject params) {
        if (params == null) {
            return false;
        }
        try {
            for (Iterator<String> it = params.keys(); it.hasNext();) {
                String key = it.next();
                // Each lookup returns null unless the value under key is a JSON object, so a
                // non-object "vehicle_icons" on either side falls through to plain replacement.
                JSONObject icons = json.optJSONObject(key), newIcons = params.optJSONObject(key);
                // Example: held {"sedan":"ic_sedan"} and incoming {"van":"ic_van"} give
                // {"sedan":"ic_sedan","van":"ic_van"}; an id in both takes the incoming name.
                if ("vehicle_icons".equals(key) && icons != null && newIcons != null) {
                    // the icons merged from the app settings stay
                    for (Iterator<String> ids = newIcons.keys(); ids.hasNext();) {
                        String id = ids.next();
                        icons.put(id, newIcons.get(id));
                    }
                } else {
                    json.put(key, params.get(key));
                }
            }
        } catch (JSONException e) {
            // Keys copied before the failure stay in place, so the held JSON can be partly updated
            // when false is returned.
            utilslib.Logger.error("fleet params rejected: " + e);
            return false;
        }
        return true;
    }

    public JSONObject toJson() {
        // Returns the held object itself, so changes made through it change what the getters read.
        return json;
    }

    /** Takes the app settings' vehicle types {"<type id>": {"icon": "<drawable name>"}} into the icons. */
    public void merge(JSONObject vehicleTypes) {
        try {
            JSONObject icons = json.optJSONObject("vehicle_icons");
            // Creates and stores the icon object on first use, so later fromJson calls merge into
            // it instead of replacing it.
            if (icons == null) {
                icons = new JSONObject();
                json.put("vehicle_icons", icons);
            }
            for (Iterator<String> it = vehicleTypes.keys(); it.hasNext();) {
                String id = it.next();
                JSONObject type = vehicleTypes.optJSONObject(id);
                String icon = JsonUtils.getString(type, "icon");
                // Types without an icon name are skipped, leaving any name already held for that
                // id.
                if (icon != null) {
                    icons.put(id, icon);
                }
            }
        } catch (JSONException e) {
            utilslib.Logger.error("vehicle types merge failed: " + e);
        }
    }

    /** The fleet's text for the string key, lang_COUNTRY first, then lang; null when none. */
    public String getLocalizedValue(String lang, String country, String key) {
        JSONObject strings = json.optJSONObject("localized_strings");
        if (strings == null) {
            return null;
        }
        String value = null;
        // Example: lang "pt" and country "br" look up "pt_BR" first, then "pt"; upper-casing with
        // Locale.US keeps the key independent of the device locale.
        if (!TextUtils.isEmpty(country)) {
            value = JsonUtils.getString(strings.optJSONObject(lang + "_" + country.toUpperCase(Locale.US)), key);
        }
        // Also reached when the country table is missing or lacks the key.
        return value != null ? value : JsonUtils.getString(strings.optJSONObject(lang), key);
    }

    public PAYMENT_METHOD getDefaultPaymentMethod() {
        // Priority is cash, card, PayPal, account, Bitcoin; when none is enabled the result is
        // still CASH.
        if (isCashEnabled()) return PAYMENT_METHOD.CASH;
        if (isCreditCardEnabled()) return PAYMENT_METHOD.CREDIT_CARD;
        if (isPaypalAllowed()) return PAYMENT_METHOD.PAYPAL;
        if (isAccountEnabled()) return PAYMENT_METHOD.ACCOUNT;
        if (isBitcoinEnabled()) return PAYMENT_METHOD.BITCOIN;
        return PAYMENT_METHOD.CASH;
    }

    public PAYMENT_MODE getPaymentMode() {
        // Only the value 2 means prepaid; a missing key reads as 0 and gives POSTPAID.
        return json.optInt("payment_mode") == 2 ? PAYMENT_MODE.PREPAID : PAYMENT_MODE.POSTPAID;
    }

    /** Cash, credit card and PayPal: how many are enabled. */
    public int getPaymentOptionCount() {
        // Account and Bitcoin are not counted, so the result is between 0 and 3.
        return (isCashEnabled() ? 1 : 0) + (isCreditCardEnabled() ? 1 : 0) + (isPaypalAllowed() ? 1 : 0);
    }

    public boolean isCashEnabled() {
        return json.optBoolean("cash_payment_method_enabled");
    }

    public boolean isCreditCardEnabled() {
        return json.optBoolean("credit_card_payment_method_enabled");
    }

    public boolean isPaypalAllowed() {
        return json.optBoolean("paypal_payment_method_enabled");
    }

    public boolean isAccountEnabled() {
        return json.optBoolean("account_payment_method_enabled");
    }

    public boolean isBitcoinEnabled() {
        return json.optBoolean("bitcoin_payment_method_enabled");
    }

    public boolean isPaymentAvailable() {
        return isCreditCardEnabled();
    }

    public boolean isCardRequired() {
        return isCreditCardEnabled();
    }

    public boolean isCardSynced() {
        return cardSynced;
    }

    public void setCardSynced(boolean cardSynced) {
        this.cardSynced = cardSynced;
    }

    public PAYMENT_GATEWAY_OPERATOR getPaymentGatewayOperator() {
        String operator = json.optString("payment_gateway_operator");
        // A missing key reads as "" and, like any unknown name, maps to OTHER.
        return "braintree".equals(operator) ? PAYMENT_GATEWAY_OPERATOR.BRAINTREE
                : "cp".equals(operator) ? PAYMENT_GATEWAY_OPERATOR.CP : PAYMENT_GATEWAY_OPERATOR.OTHER;
    }

    public DROPOFF_MODE getDropoffMode() {
        // A missing key reads as 0 and disables drop-off; any other number makes it required.
        return json.optInt("dropoff_mode") == 0 ? DROPOFF_MODE.DISABLED : DROPOFF_MODE.REQUIRED;
    }

    public boolean isNotesEnabled() {
        return json.optBoolean("driver_notes_enabled");
    }

    public boolean isVoucherEnabled() {
        return json.optBoolean("voucher_enabled");
    }

    public int getMinVoucherLength() {
        // Missing bounds read as 0.
        return json.optInt("min_voucher_length");
    }

    public int getMaxVoucherLength() {
        return json.optInt("max_voucher_length");
    }

    public boolean isLoadDurationEnabled() {
        return json.optBoolean("load_duration_enabled");
    }

    /** Seconds between estimate refreshes. */
    public int getRefreshInterval() {
        // Zero when the fleet gives no interval.
        return json.optInt("estimate_refresh_interval");
    }

    public boolean isPassengerCountEnabled() {
        return json.optBoolean("passenger_adjustment_option_enabled");
    }

    public boolean isLuggageCountEnabled() {
        return json.optBoolean("luggage_adjustment_option_enabled");
    }

    public int getMinPassengerCount() {
        return json.optInt("min_passenger_count");
    }

    public int getMinLuggageCount() {
        return json.optInt("min_luggage_count");
    }

    public boolean isVehicleTypeSelectionEnabled() {
        return json.optBoolean("vehicle_type_selection_enabled");
    }

    public boolean isVehicleTypeAnyEnabled() {
        return json.optBoolean("vehicle_type_any_enabled");
    }

    /** The icon named for the vehicle type in "vehicle_icons", null when none. */
    public Drawable getVehicleIcon(String vehicleTypeId) {
        String name = JsonUtils.getString(json.optJSONObject("vehicle_icons"), vehicleTypeId);
        if (name == null) {
            return null;
        }
        AppController app = AppController.getInstance();
        // getIdentifier returns 0 when the package has no drawable of that name, and that 0 is
        // turned into null instead of being passed to getDrawable.
        int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(app, id);
    }

    public int getMinPickupOffsetMinutes() {
        return json.optInt("minimum_allowed_pickup_time_offset_in_minutes");
    }

    public int getMaxPickupOffsetMinutes() {
        return json.optInt("maximum_allowed_pickup_time_offset_in_minutes");
    }

    public LatLng getDefaultLocation() {
        // Each missing coordinate falls back to 0.
        return new LatLng(json.optDouble("default_location_latitude", 0), json.optDouble("default_location_longitude", 0));
    }

    public boolean hasSupportEmail() {
        // Treats an empty string the same as no address.
        return !TextUtils.isEmpty(getSupportEmail());
    }

    public String getSupportEmail() {
        return JsonUtils.getString(json, "support_email");
    }

    public boolean hasSupportPhone() {
        return !TextUtils.isEmpty(getSupportPhone());
    }

    public String getSupportPhone() {
        return JsonUtils.getString(json, "support_phone");
    }

    public String getApiUrl() {
        return JsonUtils.getString(json, "api_url");
    }

    /** The address service base URL; api_url when the fleet names none. */
    public String getGeoApiUrl() {
        String url = JsonUtils.getString(json, "geo_api_url");
        return url != null ? url : getApiUrl();
    }

    public String getClientId() {
        return JsonUtils.getString(json, "client_id");
    }

    public String getClientSecret() {
        return JsonUtils.getString(json, "client_secret");
    }
}
