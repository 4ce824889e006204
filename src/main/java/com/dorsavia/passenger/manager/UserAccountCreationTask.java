/*
 * Runs account creation on a background thread and turns the result into either a state change or
 * a queued alert. doInBackground calls createAccount, which checks the account, sends the request
 * with an AccountCreationCallback, consults manager.hasFailed() and returns errorMessage, which
 * the callback may have set. onPostExecute passes that value to onCreateResult. A null result
 * moves the manager to HAS_ACCESS_TOKEN and starts a FetchDataTask. Any other result rolls the
 * state back to match the account's data and queues the alert.
 */
package com.dorsavia.passenger.manager;

import android.os.AsyncTask;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.UserAccount;

import utilslib.Logger;

public class UserAccountCreationTask extends AsyncTask<Void, Integer, AlertDialogInfo> {

        final UserAccountManager manager;

        /**
         * Shared with AccountCreationCallback, which sets it while handling the response. Null
         * means no error has been recorded.
         */
        AlertDialogInfo errorMessage = null;

        public UserAccountCreationTask(UserAccountManager manager) {
            super();
            this.manager = manager;
        }

        @Override
        protected AlertDialogInfo doInBackground(Void... voids) {
            // createAccount reads errorMessage after manager.hasFailed() has waited for
            // AccountCreationCallback.
            return createAccount(voids);
        }

        @Override
        protected void onPostExecute(AlertDialogInfo _errorMessage) {
            // AccountCreationCallback runs on the UI thread with the value returned by
            // createAccount.
            onCreateResult(_errorMessage);
        }

        protected AlertDialogInfo createAccount(Void... voids) {

            Logger.debug("[USER ACCOUNT MANAGER] started");

            //require valid application state
            if (manager.userAccount.isValidFor(UserAccount.VALIDATION_TARGET.CREATE_ACCOUNT)) {


                //following method sends a request and processed at the callback
                int requestId = EstimateRequester.createAccount(FleetManager.getInstance(manager.context).getFleetParams(),
                        manager.userAccount, new AccountCreationCallback(UserAccountCreationTask.this));

                // A failure reported here replaces any alert the callback stored with a generic
                // unknown-error alert that carries this requestId.
                if (manager.hasFailed()) {
                    errorMessage = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body),
                            true, 3500, requestId);
                }

                if (errorMessage != null) {
                    return errorMessage;
                }

                // Reached only while errorMessage is still null, so the final return yields null,
                // which onCreateResult treats as success.
                Logger.debug("[USER ACCOUNT MANAGER] account created successfully");

            } else {
                // The request is never sent on this path, and the generic alert carries requestId
                // -1.
                Logger.error("[USER ACCOUNT MANAGER] invalid state");

                //account information must be invalid, show general error
                errorMessage = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.generic_unexpected_error),
                        true, 7000, -1);
            }
            return errorMessage;
        }

        protected void onCreateResult(AlertDialogInfo _errorMessage) {

            //if error happened, show a notification
            if (_errorMessage == null) {

                // If the switch is refused, no data fetch starts and a generic alert is queued
                // instead.
                if (UserAccountManager.switchState(manager, UserAccountManager.STATE.HAS_ACCESS_TOKEN)) {
                    //start task for fetching data
                    Logger.info("account creation successful, starting fetching data from the API...");
                    new FetchDataTask(manager).execute();
                } else {
                    //fall back to null event
                    Logger.error("failed to switch state, state = " + manager.state);

                    //account information must be invalid, show general error
                    errorMessage = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.generic_unexpected_error),
                            true, 7000, -1);

                    //enqueue notification
                    AppController.getInstance().enqueueNotification(errorMessage);

                }
            } else {

                //state might have changed, check and restore to previous state
                if (manager.userAccount != null) {
                    if (manager.userAccount.hasLoginId()) {
                        manager.state = UserAccountManager.STATE.HAS_LOGIN_ID;
                    }
                    // This check runs after the login-id check, so an account that can refresh its
                    // token ends in HAS_ACCESS_TOKEN even if it also has a login id. If neither
                    // check holds, the state is left unchanged.
                    if (manager.userAccount.isValidFor(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {
                        manager.state = UserAccountManager.STATE.HAS_ACCESS_TOKEN;
                    }
                }

                Logger.info("[USER ACCOUNT MANAGER] account creation failed, reason: " + _errorMessage.message);

                //enqueue notification
                AppController.getInstance().enqueueNotification(_errorMessage);
            }
        }
    }
