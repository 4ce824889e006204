/*
 * Runs the post-authentication data load for a UserAccountManager. onPreExecute fires the
 * app-settings request on the UI thread. If the account can refresh its auth token, doInBackground
 * then posts a sticky UserAccountEvent and runs four steps in turn: user params, fleet params,
 * FleetManager.fetchFleetParams and fetchVehicleTypesSync. Each step's callback may write the
 * shared error field and calls accountManager.onStepComplete, and the first step that leaves
 * hasFailed() true or error set ends the run with that alert. handleResult then either completes
 * the login or restores an earlier state and shows the alert.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.UserAccountEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

public class FetchDataTask extends android.os.AsyncTask<Void, Void, AlertDialogInfo> {

	final UserAccountManager accountManager;

	public FetchDataTask(UserAccountManager user_account_manager) {
		this.accountManager = user_account_manager;
	}

	@Override
	protected void onPreExecute() {
		utilslib.Logger.info("[USER ACCOUNT MANAGER] Fetch Data task");
	    
		int app_settings_request_id = EstimateRequester.requestAppSettings(accountManager.userAccount, new AppSettingsCallback(this));
		
		 utilslib.Logger.debug("[USER ACCOUNT MANAGER] app settings call done");
		 
		 utilslib.Logger.debug("[USER ACCOUNT MANAGER] requestApplicationSettings Request ID: " + Integer.toString(app_settings_request_id));
	}
	/**
	 * Written by UserParamsCallback, FleetParamsCallback, FleetDataListener and
	 * VehicleTypesListener, and read in doInBackground after each step. AppSettingsCallback never
	 * writes it, so the app-settings request cannot stop the login.
	 */
	AlertDialogInfo error = null;
	
	@Override
	protected AlertDialogInfo doInBackground(Void... arg0) {
		utilslib.Logger.debug("started");
		// Without a token that can be refreshed, none of these requests is sent and the generic
		// unexpected-error alert is returned instead.
		if (accountManager.userAccount.isValidFor(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {
			EventBus.getDefault().postSticky(new UserAccountEvent(accountManager.userAccount));
			int user_params_request_id = EstimateRequester.requestUserParams(FleetManager.getInstance(accountManager.context).getFleetParams(), accountManager.userAccount, new UserParamsCallback(this));
			
			if (accountManager.hasFailed()) {
				error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body), true, 3500, user_params_request_id);
			}
			
			if (error != null) {
				return error;
			}
			
			
			int fleet_params_request_id = EstimateRequester.requestFleetParams(FleetManager.getInstance(accountManager.context).getFleetParams(), accountManager.userAccount, SessionManager.getInstance(accountManager.context).getToken(), DeviceManager.getInstance(accountManager.context).getDeviceId(), new FleetParamsCallback(this));
			
			if (accountManager.hasFailed()) {
				error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body), true, 3500, fleet_params_request_id);
			}
			
			if (error != null) {
				return error;
			}
			
			FleetManager.getInstance(accountManager.context).fetchFleetParams(new FleetDataListener(this));
			
			// The three later steps all put fleet_params_request_id on their fallback alert,
			// because the two FleetManager calls give this code no request id of their own.
			if (accountManager.hasFailed()) {
				error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body), true, 3500, fleet_params_request_id);
			}
			
			if (error != null) {
				return error;
			}
			
			FleetManager.getInstance(accountManager.context).fetchVehicleTypesSync(new VehicleTypesListener(this));
			
			if (accountManager.hasFailed()) {
				error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body), true, 3500, fleet_params_request_id);
			}
			
			if (error != null) {
				return error;
			}

		} else {
			// something's wrong with the state
			utilslib.Logger.error("invalid state");
			
			error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.generic_unexpected_error), true, 7000, -1);
		}
	
		return error;
	}

	@Override
	protected void onPostExecute(AlertDialogInfo error) {

		handleResult(error);
	}

	protected void handleResult(AlertDialogInfo error) {
		// no error?
		if (error == null) {
			// try to switch state to alright
			if (UserAccountManager.switchState(accountManager, UserAccountManager.STATE.LOGGED_IN)) {
				accountManager.userAccount.reset();
				accountManager.applyUserAccount(accountManager.userAccount);
				
				accountManager.preferences.edit().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), true).commit();

				// check cards
				BookingConfig bookingConfig = FleetManager.getInstance(accountManager.context).getFleetParams();
				if (bookingConfig.isCardRequired() && !bookingConfig.isCardSynced()) {
					CardManager.getInstance(accountManager.context, accountManager.userAccount.getId()).syncCards(bookingConfig, accountManager.userAccount);
				}

				utilslib.Logger.info("login successful");
				// let's rock
				EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.LOGIN));
			} else {
				utilslib.Logger.error("failed to switch state after successful login, state = " + accountManager.state);
				
				error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.generic_unexpected_error), true, 7000, -1);
				
				AppController.getInstance().enqueueNotification(error);
			}

		} else { // error
			// The later assignment wins: an account with a login id falls back to HAS_LOGIN_ID,
			// but one that can still refresh its token ends in HAS_ACCESS_TOKEN. With neither, the
			// state is left as it was.
			if (accountManager.userAccount != null) {
				if (accountManager.userAccount.hasLoginId()) {
					accountManager.state = UserAccountManager.STATE.HAS_LOGIN_ID;
				}

				if (accountManager.userAccount.isValidFor(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {
					accountManager.state = UserAccountManager.STATE.HAS_ACCESS_TOKEN;
				}
			}

			// notify about the error
			utilslib.Logger.info("login failed, reason: " + error.message);
			AppController.getInstance().enqueueNotification(error);
		}
	}
}
