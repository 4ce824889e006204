/*
 * Records the outcome of FleetManager.fetchFleetParams on FetchDataTask and signals
 * onStepComplete. task.error takes the given value as is, so a null error here also clears an
 * earlier one.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.passenger.model.AlertDialogInfo;

class FleetDataListener implements OperationCallback {
	final FetchDataTask task;

	FleetDataListener(FetchDataTask task) {
		this.task = task;
	}

	@Override
	public void onResult(boolean success, AlertDialogInfo error) {
		task.error = error;
		if (!success) {
			if (error != null)
				utilslib.Logger.debug("[USER ACCOUNT MANAGER] FleetDataRequestListener" + error.message);
		}

		task.accountManager.onStepComplete();
	}
}
