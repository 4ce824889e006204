/*
 * Holds the card fields a passenger typed in and packs them into one JSON object for sending.
 */
package com.dorsavia.passenger.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of a card being added, as entered.
 */
public class NewCardData {

    private final String holderName;
    private final String cardNumber;
    private final String cvv;
    private final String expMonth;
    private final String expYear;

    public NewCardData(String holderName, String cardNumber, String cvv, String expMonth, String expYear) {
        this.holderName = holderName;
        this.cardNumber = cardNumber;
        this.cvv = cvv;
        this.expMonth = expMonth;
        this.expYear = expYear;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json removes a key whose value is null, so fields left null are absent from the
            // result instead of being sent as null.
            json.put("holder", holderName).put("number", cardNumber).put("cvv", cvv)
                    .put("exp_month", expMonth).put("exp_year", expYear);
        } catch (JSONException e) {
            utilslib.Logger.error("card data serialization failed: " + e);
        }
        return json;
    }
}
