package com.dorsavia.passenger.model;

import com.dorsavia.passenger.util.JsonUtils;

import org.json.JSONObject;

/**
 * A validated voucher, from the reply {"voucher": {"code", "description", "valid"}}.
 */
public class Voucher {

    private final String code;
    private final String description;

    Voucher(String code, String description) {
        this.code = code;
        this.description = description;
    }

    /** Null unless the reply holds a valid voucher. */
    public static Voucher fromJson(JSONObject reply) {
        JSONObject v = reply == null ? null : reply.optJSONObject("voucher");
        if (v == null || !v.optBoolean("valid")) {
            return null;
        }
        return new Voucher(JsonUtils.getString(v, "code"), JsonUtils.getString(v, "description"));
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
