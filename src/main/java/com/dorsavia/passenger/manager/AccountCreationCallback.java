/*
 * Handles the server's answer to an account-creation request for a UserAccountCreationTask. On
 * success it merges the returned JSON into the manager's account and saves it. On an error, or
 * when the account still cannot refresh its auth token, it puts an alert in the task's
 * errorMessage, using the server message or a localized fallback. It then calls
 * manager.onStepComplete() in every case.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.UserAccount;

class AccountCreationCallback extends ServerCallback {

    final UserAccountCreationTask task;

    AccountCreationCallback(UserAccountCreationTask task) {
        super();

        this.task = task;
    }

    @Override
    protected void onResponse(RequestFailedEvent lastEvent) {

        //check if there was a success result
        if (!lastEvent.isError()) {
            // The account is written to storage only when updateFromJson reports that the JSON
            // changed it.
            if (task.manager.userAccount.updateFromJson(lastEvent.json)) {
                task.manager.saveAccount(task.manager.userAccount);
            }
        }

        //check if final error happened
        if (lastEvent.isError() || !task.manager.userAccount.isValidFor(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {

            //check error type
            String userMessage = lastEvent.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body));

            //generate a dialog info
            task.errorMessage = new AlertDialogInfo(null, userMessage,
                    true, 3500, lastEvent.requestId);
        }

        //notify that the account may have changed
        task.manager.onStepComplete();
    }
}
