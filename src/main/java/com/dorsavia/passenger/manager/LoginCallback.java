/*
 * Handles the login response for LoginTask by storing auth_code on the task, which the next step
 * sends with requestUserParamsByCode. An error response or a missing code sets task.error, and
 * onStepComplete is called either way.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;
import com.dorsavia.passenger.util.JsonUtils;

import de.greenrobot.event.EventBus;

class LoginCallback extends ServerCallback {

	final LoginTask task;

	LoginCallback(LoginTask task) {
		this.task = task;
	}

	@Override
	protected void onResponse(RequestFailedEvent data) {
		if (!data.isError()) {
			task.authCode = JsonUtils.getString(data.json, "auth_code");
		}

		if (task.authCode == null || data.isError()) {
			String error_title = null;
			String error_message = data.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body));

			// A 403 also posts USER_MUST_CHANGE_PASSWORD and gives the alert an attention title;
			// the third alert argument is false only in this titled case.
			if (data.statusCode == 403) {
				utilslib.Logger.debug("user must change password");
				EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.USER_MUST_CHANGE_PASSWORD));
				error_title = AppController.getInstance().getLocalizedString(R.string.title_attention);
			}

			task.error = new AlertDialogInfo(error_title, error_message, error_title == null, 3500, data.requestId);
		}

		task.accountManager.onStepComplete();
	}
}
