/*
 * Keeps the passenger's identity, password and auth tokens, loaded from the persisted JSON and
 * updated in place by login, account creation, user params and token refresh replies. readUser and
 * readTokens go through value, which keeps the current field whenever a key is missing, so a reply
 * can add or replace values but never clear them. toJson writes the same keys back for storage,
 * and isValidFor checks that the fields a request needs are present before it is sent.
 */
package com.dorsavia.passenger.model;

import android.text.TextUtils;

import com.dorsavia.passenger.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passenger's account. JSON: {"pk", "login_id", "name", "email", "phone", "access_token",
 * "refresh_token"}, plus "password" in the persisted form.
 */
public class UserAccount {

    /**
     * Selects which fields isValidFor demands.
     */
    public enum VALIDATION_TARGET { LOGIN, CREATE_ACCOUNT, REFRESH_AUTH_TOKEN }

    private String id;
    private String loginId;
    private String password;
    private String name;
    private String email;
    private String phone;
    private String accessToken;
    private String refreshToken;

    public static UserAccount fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        UserAccount account = new UserAccount();
        account.readUser(json);
        account.readTokens(json);
        // Read only here, since neither reader touches the password, so replies never change it.
        account.password = JsonUtils.getString(json, "password");
        return account;
    }

    /** The persisted form, password included. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null fields, so unset values are left out of the stored form.
            json.putOpt("pk", id).putOpt("login_id", loginId).putOpt("password", password).putOpt("name", name)
                    .putOpt("email", email).putOpt("phone", phone).putOpt("access_token", accessToken)
                    .putOpt("refresh_token", refreshToken);
        } catch (JSONException e) {
            utilslib.Logger.error("account serialization failed: " + e);
        }
        return json;
    }

    private void readUser(JSONObject user) {
        id = value(user, "pk", id);
        loginId = value(user, "login_id", loginId);
        name = value(user, "name", name);
        email = value(user, "email", email);
        phone = value(user, "phone", phone);
    }

    private void readTokens(JSONObject json) {
        accessToken = value(json, "access_token", accessToken);
        refreshToken = value(json, "refresh_token", refreshToken);
    }

    private static String value(JSONObject json, String key, String current) {
        String s = JsonUtils.getString(json, key);
        // Example: a current name "Ann" and a reply without "name" keep "Ann"; a reply with
        // "name":"Bo" gives "Bo".
        return s != null ? s : current;
    }

    public boolean isValidFor(VALIDATION_TARGET target) {
        switch (target) {
            case LOGIN:
                return !TextUtils.isEmpty(loginId) && !TextUtils.isEmpty(password);
            case CREATE_ACCOUNT:
                return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone)
                        && !TextUtils.isEmpty(password);
            default:
                // Reached for REFRESH_AUTH_TOKEN, which needs only the refresh token.
                return !TextUtils.isEmpty(refreshToken);
        }
    }

    /** Takes a token refresh reply; false when it holds no access token. */
    public boolean updateTokens(JSONObject json) {
        // Checked before reading, so a reply without an access token leaves both tokens unchanged;
        // a reply with one but no refresh token keeps the old refresh token.
        if (TextUtils.isEmpty(JsonUtils.getString(json, "access_token"))) {
            return false;
        }
        readTokens(json);
        return true;
    }

    /** Takes an account creation reply {"user": {...}, tokens}; true when something changed. */
    public boolean updateFromJson(JSONObject reply) {
        if (reply == null) {
            return false;
        }
        // A change is detected by comparing the serialized form before and after, so a reply that
        // repeats the held values returns false.
        String before = toJson().toString();
        JSONObject user = reply.optJSONObject("user");
        if (user != null) {
            readUser(user);
        }
        readTokens(reply);
        return !before.equals(toJson().toString());
    }

    /** Takes a user params reply {"user": {...}, optional tokens}; false when it has no user. */
    public boolean parseUserParams(JSONObject reply) {
        // Unlike updateFromJson, a reply without a "user" object reads no tokens either.
        JSONObject user = reply == null ? null : reply.optJSONObject("user");
        if (user == null) {
            return false;
        }
        readUser(user);
        readTokens(reply);
        return true;
    }

    /** Drops the password once it is no longer needed. */
    public void reset() {
        // Tokens and profile stay; afterwards LOGIN and CREATE_ACCOUNT validation fail until a
        // password is set again.
        password = null;
    }

    public String getId() {
        return id;
    }

    public boolean hasLoginId() {
        return !TextUtils.isEmpty(loginId);
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
