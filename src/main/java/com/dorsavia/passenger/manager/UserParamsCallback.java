/*
 * Handles the user-params step of FetchDataTask the same way LoginUserParamsCallback handles the
 * step of LoginTask. A parsed response is applied to the manager, and a parse failure or an error
 * response becomes task.error. onStepComplete runs last in every case, so task.error is already
 * set when it is called.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;

class UserParamsCallback extends ServerCallback {
	final FetchDataTask task;

	UserParamsCallback(FetchDataTask task) {
		this.task = task;
	}

	@Override
	protected void onResponse(RequestFailedEvent data) {
		if (!data.isError()) {
			utilslib.Logger.debug("[USER ACCOUNT MANAGER] fetch user params");
			// A false return from parseUserParams is treated like a server error, with the
			// unknown-error string as the whole message.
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
