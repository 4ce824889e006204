/*
 * Reads the formatted price and an optional ETA out of an estimate object into a read-only value.
 */
package com.dorsavia.passenger.model;

import com.dorsavia.passenger.util.JsonUtils;

import org.json.JSONObject;

/**
 * A price estimate: the "estimate" object {"price", "currency", "formatted", "eta": seconds
 * (optional)} of the estimate reply.
 */
public class FareEstimate {

    private final String formattedPrice;
    private final Integer eta;

    FareEstimate(String formattedPrice, Integer eta) {
        this.formattedPrice = formattedPrice;
        this.eta = eta;
    }

    public static FareEstimate fromJson(JSONObject estimateObject) {
        if (estimateObject == null) {
            return null;
        }
        // isNull is true for a missing key or a JSON null, so either case leaves eta null and
        // hasEta false.
        return new FareEstimate(JsonUtils.getString(estimateObject, "formatted"),
                estimateObject.isNull("eta") ? null : estimateObject.optInt("eta"));
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public boolean hasEta() {
        return eta != null;
    }

    /** Seconds. */
    public int getEta() {
        // Call only when hasEta is true, because unboxing a null eta throws NullPointerException.
        return eta;
    }
}
