/*
 * Authenticates the user in the background, then hands off to FetchDataTask. authenticate sends
 * the login request, whose LoginCallback fills authCode, and then requests user params by that
 * code. LoginCallback and LoginUserParamsCallback report failure through the error field, and the
 * login step ends the run early when error is set or hasFailed() is true. handleAuthResult, called
 * from onPostExecute on the UI thread, either moves the manager to HAS_ACCESS_TOKEN and starts
 * FetchDataTask, or restores a state and enqueues the alert.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.UserAccount;

public class LoginTask extends android.os.AsyncTask<Void, Void, AlertDialogInfo> {

	final UserAccountManager accountManager;

	public LoginTask(UserAccountManager user_account_manager) {
		this.accountManager = user_account_manager;
	}

	@Override
	protected AlertDialogInfo doInBackground(Void... params) {
		return authenticate(params);
	}

	@Override
	protected void onPostExecute(AlertDialogInfo error) {

		handleAuthResult(error);
	}

	/**
	 * Written by LoginCallback and LoginUserParamsCallback; authenticate returns this field, so an
	 * alert set by a callback replaces the null result.
	 */
	AlertDialogInfo error = null;
	String authCode = null;

	protected AlertDialogInfo authenticate(Void... params) {
		utilslib.Logger.debug("started");
		if (accountManager.userAccount.isValidFor(UserAccount.VALIDATION_TARGET.LOGIN)) {
			int request_id = EstimateRequester.requestLogin(FleetManager.getInstance(accountManager.context).getFleetParams(), accountManager.userAccount, new LoginCallback(this));
			if (accountManager.hasFailed()) {
				error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body), true, 3500, request_id);
			}
			if (error != null) {
				return error;
			}

			request_id = EstimateRequester.requestUserParamsByCode(FleetManager.getInstance(accountManager.context).getFleetParams(), authCode, new LoginUserParamsCallback(this));
			if (accountManager.hasFailed()) {
				error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body), true, 3500, request_id);
			}
		} else {
			// something's wrong with the state
			utilslib.Logger.error("invalid state");
			// For an account that is not valid for login, no request is sent, and the account is
			// reset with resetAccount(true) before the generic alert is returned.
			error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.generic_unexpected_error), true, -1, -1);
			accountManager.resetAccount(true);
		}
		return error;
	}

	protected void handleAuthResult(AlertDialogInfo error) {
		// no error?
		if (error == null) {
			// try to switch state to alright
			if (UserAccountManager.switchState(accountManager, UserAccountManager.STATE.HAS_ACCESS_TOKEN)) {
				utilslib.Logger.info("auth tokens fetched successfully, starting task for fetching data from API");

				// FetchDataTask starts only after the state switch succeeds; AsyncTask.execute is
				// called here on the UI thread, where onPostExecute runs.
				FetchDataTask task = new FetchDataTask(accountManager);

				// fetch data
				task.execute();

			} else {
				utilslib.Logger.error("[USER ACCOUNT MANAGER] failed to switch state, state = " + accountManager.state);
				error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.generic_unexpected_error), true, -1, -1);
				// enqueue notification
				AppController.getInstance().enqueueNotification(error);
			}

		} else { // error
			// This is the same fallback as in FetchDataTask.handleResult: HAS_ACCESS_TOKEN
			// overrides HAS_LOGIN_ID when the account can refresh its token.
			if (accountManager.userAccount != null) {
				if (accountManager.userAccount.hasLoginId()) {
					accountManager.state = UserAccountManager.STATE.HAS_LOGIN_ID;
				}

				if (accountManager.userAccount.isValidFor(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {
					accountManager.state = UserAccountManager.STATE.HAS_ACCESS_TOKEN;
				}
			}

			// notify about the error
			utilslib.Logger.info("[USER ACCOUNT MANAGER] login failed, reason: " + error.message);

			AppController.getInstance().enqueueNotification(error);
		}
	}
}
