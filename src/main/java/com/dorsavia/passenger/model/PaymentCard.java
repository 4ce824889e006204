package com.dorsavia.passenger.model;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.util.JsonUtils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A stored payment card. JSON: {"token", "brand", "last4", "exp_month", "exp_year", "default",
 * "holder"}.
 */
public class PaymentCard {

    private final JSONObject json;

    PaymentCard(JSONObject json) {
        this.json = json;
    }

    /** Null when the JSON has no token. */
    public static PaymentCard fromJson(JSONObject json) {
        return JsonUtils.getString(json, "token") == null ? null : new PaymentCard(json);
    }

    public JSONObject toJson() {
        return json;
    }

    /** The card token. */
    public String getId() {
        return json.optString("token");
    }

    public String getDisplayName() {
        return json.optString("brand").toUpperCase(Locale.US) + " **** " + json.optString("last4");
    }

    public int getIconResId() {
        return R.drawable.ic_credit_card_generic_black;
    }

    /** Expired after the last day of its expiry month. */
    public boolean isExpired() {
        int year = json.optInt("exp_year");
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        return year < nowYear || (year == nowYear && json.optInt("exp_month") < now.get(Calendar.MONTH) + 1);
    }

    public boolean isDefault() {
        return json.optBoolean("default");
    }
}
