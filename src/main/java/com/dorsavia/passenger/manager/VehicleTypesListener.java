/*
 * Takes the result of fetchVehicleTypesSync for FetchDataTask. A non-null error becomes
 * task.error; otherwise a code below 1 only logs that no vehicle types exist. onStepComplete
 * always follows.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.model.AlertDialogInfo;

class VehicleTypesListener implements CodeResultCallback {
	final FetchDataTask task;

	VehicleTypesListener(FetchDataTask task) {
		this.task = task;
	}

	@Override
	public void onCodeResult(int code, AlertDialogInfo error) {
		if (error != null) {
			task.error = error;
		} else {
			if (code < 1) {
				utilslib.Logger.info("[USERACCOUNTMANAGER] no vehicle types available");
			}
		}
		task.accountManager.onStepComplete();
	}
}
