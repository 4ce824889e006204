/*
 * Handles the server's answer to an access token refresh. On success it writes the new tokens into
 * the stored user account and replays every request parked in pendingRefreshRequests, putting the
 * latest access token into each one. On failure it queues an attention dialog with the server's
 * error message. The whole reply is handled under the controller's requestLock, so checking
 * tokenRefreshId, clearing it and draining the parked requests are never interleaved with other
 * code holding that lock.
 */
package com.dorsavia.passenger;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.ApiRequest;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.UserAccount;

import java.util.Iterator;
import java.util.Map;

import utilslib.Logger;

/** handles response to refresh token result and dispatches pending requests */
class AccessTokenPersistCallback extends ServerCallback {
    final AppController controller;

    AccessTokenPersistCallback(AppController controller) {
        this.controller = controller;
    }

    @Override
    protected void onResponse(RequestFailedEvent fail) {
        synchronized (controller.requestLock) {
            boolean refreshSucceeded = true;
            UserAccount account = null;

            if (!fail.isError()) {
                // Only the reply to the refresh whose id the controller recorded is accepted. A
                // reply carrying any other request id counts as a failure.
                if (fail.requestId == controller.tokenRefreshId) {
                    UserAccountManager accountManager = UserAccountManager
                            .getInstance(controller.getApplicationContext());
                    account = accountManager.getAccount();
                    if (account != null) {
                        // If updateTokens rejects the JSON, only an error is logged and
                        // refreshSucceeded is left true, so the parked requests below are still
                        // replayed.
                        if (account.updateTokens(fail.json)) {
                            accountManager.saveAccount(account);
                            Logger.debug("refreshed access token successfully persisted to the "
                                    + "active user account");
                        } else {
                            Logger.error("received json is invalid");
                        }
                    } else {
                        refreshSucceeded = false;
                        Logger.error("cannot load active user account");
                    }
                } else {
                    refreshSucceeded = false;
                    Logger.error("request id's doesn't match");
                }
            } else {
                refreshSucceeded = false;
                Logger.warn("request for refreshing access token failed");
            }
            // clean up
            controller.tokenRefreshId = null;

            if (refreshSucceeded) {
                Logger.debug("dequeuing " + controller.pendingRefreshRequests.size()
                        + " requests");
                Iterator<Map.Entry<Integer, ApiRequest>> it = controller.pendingRefreshRequests
                        .entrySet().iterator();
                // account is non-null here, because refreshSucceeded stays true only on the path
                // where the account was loaded.
                String latestAccessToken = account.getAccessToken();
                while (it.hasNext()) {
                    Map.Entry<Integer, ApiRequest> entry = it.next();
                    ApiRequest request = (ApiRequest) controller.pendingRefreshRequests.get(entry.getKey());
                    // Removing through the iterator empties the map as it goes, so each parked
                    // request is handled once. A request whose token cannot be replaced is dropped
                    // after logging.
                    it.remove();
                    if (request.replaceAccessToken(latestAccessToken)) {
                        controller.addToRequestQueue(request);
                    } else {
                        Logger.error("failed to replace access token from the request: "
                                + request.url);
                    }
                }
            } else {
                Logger.error("refreshing access token failed");
                String defaultMessage = AppController.getInstance()
                        .getLocalizedString(R.string.msg_unknown_error_body);
                String message = fail.getErrorMessage(defaultMessage);
                // On this path the parked requests are not removed from pendingRefreshRequests.
                // The dialog carries the failed request's id.
                AppController.getInstance().enqueueNotification(
                        new AlertDialogInfo(AppController.getInstance()
                                .getLocalizedString(R.string.title_attention), message, true,
                                -1, fail.requestId));
            }
        }
    }

}
