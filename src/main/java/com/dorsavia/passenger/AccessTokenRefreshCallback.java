/*
 * Handles the backend reply to a fleet access token request. A reply is usable only when it is not
 * an error and its JSON holds a non-empty access_token. That token is committed to shared
 * preferences, fleetTokenRequestId is cleared and every request in requestsAwaitingToken is moved
 * back onto the request queue. Any other outcome shows a short untitled error dialog and clears
 * the id, leaving the waiting requests where they are.
 */
package com.dorsavia.passenger;

import android.text.TextUtils;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.util.JsonUtils;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.api.ApiRequest;
import com.dorsavia.passenger.model.AlertDialogInfo;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import utilslib.Logger;

/** handles response to access token refresh request to the backend */
class AccessTokenRefreshCallback extends ServerCallback {
    final AppController controller;

    AccessTokenRefreshCallback(AppController controller) {
        this.controller = controller;
    }

    @Override
    protected void onResponse(RequestFailedEvent fail) {
        boolean refreshFailed = fail.isError();
        if (!refreshFailed) {
            JSONObject body = fail.json;
            // A null body or a body without the key is a failure. An empty token value is checked
            // separately below.
            if ((body == null)
                    || (!body.has("access_token"))) {
                refreshFailed = true;
            } else {
                String token = JsonUtils.getString(body,
                        "access_token");
                if (TextUtils.isEmpty(token)) {
                    refreshFailed = true;
                } else {
                    // The preference write, the id reset and the draining all happen under
                    // requestLock, the lock the other token callbacks here also hold when touching
                    // these fields. commit() writes synchronously, so the token is stored before
                    // any re-queued request runs.
                    synchronized (controller.requestLock) {
                        // store directly, for immediate use
                        controller.getPreferences().edit()
                                .putString(CPrefKeys.FLEET_ACCESS_TOKEN.getKeyStr(), token)
                                .commit();
                        controller.fleetTokenRequestId = null;
                        Logger.debug("[APP CONTROLLER] dequeuing "
                                + controller.requestsAwaitingToken.size()
                                + " requests");
                        Iterator<Map.Entry<Integer, ApiRequest>> it = controller.requestsAwaitingToken
                                .entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Integer, ApiRequest> entry = it.next();
                            ApiRequest request = (ApiRequest) controller.requestsAwaitingToken.get(entry
                                    .getKey());
                            // Removal through the iterator queues each waiting request once and
                            // leaves the map empty.
                            it.remove();
                            controller.addToRequestQueue(request);
                        }
                    }
                }
            }
        }
        if (refreshFailed) {
            Logger.error("[APP CONTROLLER] refreshing access token failed");
            String defaultMessage = AppController.getInstance()
                    .getLocalizedString(R.string.msg_error_in_backend_connection);
            String message = fail.getErrorMessage(defaultMessage);
            AppController.getInstance().enqueueNotification(new AlertDialogInfo(null, message, true,
                    3500, fail.requestId));
            // everything went wrong, clean up
            synchronized (controller.requestLock) {
                // The id is cleared even on failure, so no token request stays recorded as in
                // flight.
                controller.fleetTokenRequestId = null;
            }
        }
    }

}
