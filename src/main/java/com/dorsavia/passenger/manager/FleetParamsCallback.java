/*
 * Reports the fleet-params step of FetchDataTask. An error response becomes a task.error alert
 * whose text falls back to the unknown-error string, while a success leaves task.error untouched.
 * onStepComplete is called in both cases.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;

class FleetParamsCallback extends ServerCallback {
	final FetchDataTask task;

	FleetParamsCallback(FetchDataTask task) {
		this.task = task;
	}

	@Override
	protected void onResponse(RequestFailedEvent data) {
		if (data.isError()) {
			String error_message = data.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body));
			task.error = new AlertDialogInfo(null, error_message, true, 3500, data.requestId);
		}

		task.accountManager.onStepComplete();
	}
}
