/*
 * Finishes the second step of LoginTask. A successful response is parsed into the current user
 * account and applied to the manager. An unparseable body or an error response sets task.error,
 * with the unknown-error string as fallback text. onStepComplete is called in every case, after
 * task.error is set.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;

class LoginUserParamsCallback extends ServerCallback {
	final LoginTask task;

	LoginUserParamsCallback(LoginTask task) {
		this.task = task;
	}

	@Override
	protected void onResponse(RequestFailedEvent data) {
		if (!data.isError()) {
			if (task.accountManager.userAccount.parseUserParams(data.json)) {
				task.accountManager.applyUserAccount(task.accountManager.userAccount);
			} else {
				task.error = new AlertDialogInfo(null, AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body), true, 3500, data.requestId);
			}
		} else if (data.isError()) {
			String error_message = data.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body));
			task.error = new AlertDialogInfo(null, error_message, true, 3500, data.requestId);
		}

		task.accountManager.onStepComplete();
	}
}
