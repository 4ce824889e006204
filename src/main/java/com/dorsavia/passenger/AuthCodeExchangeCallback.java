/*
 * Handles the first step of a two-step fleet token handshake. A non-error reply with a non-empty
 * auth_code is exchanged through EstimateRequester.exchangeAuthCode. The id that call returns is
 * stored in fleetTokenRequestId, so the exchange reply, handled by the supplied callback, is
 * tracked as the pending token request. An error reply, or a missing body, key or value, shows a
 * short untitled error dialog and clears that id.
 */
package com.dorsavia.passenger;

import android.text.TextUtils;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.util.JsonUtils;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.BookingConfig;

import org.json.JSONObject;

class AuthCodeExchangeCallback extends ServerCallback {

    final AppController controller;
    final BookingConfig fleetParams;
    /**
     * Handed on to the exchange request; it receives the second reply, not this one.
     */
    final ServerCallback callback;

    AuthCodeExchangeCallback(AppController controller, 
            BookingConfig fleetParams, ServerCallback callback) {
        this.controller = controller;
        this.fleetParams = fleetParams;
        this.callback = callback;
    }

    @Override
    protected void onResponse(RequestFailedEvent fail) {
        boolean refreshFailed = fail.isError();
        if (!refreshFailed) {
            JSONObject body = fail.json;
            if ((body == null)
                    || (!body.has("auth_code"))) {
                refreshFailed = true;
            } else {
                String code = JsonUtils.getString(body,
                        "auth_code");
                if (TextUtils.isEmpty(code)) {
                    refreshFailed = true;
                } else {
                    // Storing the returned id under requestLock keeps a token request recorded as
                    // in flight while the exchange runs.
                    synchronized (controller.requestLock) {
                        controller.fleetTokenRequestId = 
                                EstimateRequester.exchangeAuthCode(fleetParams, code, callback);
                    }
                }
            }
        }
        if (refreshFailed) {
            String defaultMessage = AppController.getInstance()
                    .getLocalizedString(R.string.msg_error_in_backend_connection);
            String message = fail.getErrorMessage(defaultMessage);
            AppController.getInstance().enqueueNotification(new AlertDialogInfo(null, message, true,
                    3500, fail.requestId));
            // everything went wrong, clean up
            synchronized (controller.requestLock) {
                // Cleared on the failure path, so no token request stays recorded as pending.
                controller.fleetTokenRequestId = null;
            }
        }
    }

}
