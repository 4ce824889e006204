/*
 * Handles the server reply to a password change. On success it either stores the new credentials
 * through UserAccountManager or queues a localized success dialog, and then posts
 * PASSWORD_CHANGE_SUCCESSFUL. On failure it queues an error dialog instead.
 */
package com.dorsavia.passenger.manager;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;

import de.greenrobot.event.EventBus;

class PasswordChangeHandler extends ServerCallback {
	final UserAccountManager accountManager;
	final boolean updateCredentials;
	final String username;
	final String newPassword;

	PasswordChangeHandler(UserAccountManager accountManager, boolean updateCredentials, String username, String newPassword) {
		this.accountManager = accountManager;
		this.updateCredentials = updateCredentials;
		this.username = username;
		this.newPassword = newPassword;
	}

	@Override
	protected void onResponse(RequestFailedEvent data) {

		if (!data.isError()) {
			// With updateCredentials set, the username and new password are saved and no success
			// dialog is queued.
			if (updateCredentials) {
				accountManager.saveCredentials(username, newPassword);
			} else {
				final String success = AppController.getInstance().getLocalizedString(R.string.password_change_successful);
				AppController.getInstance().enqueueNotification(
									new AlertDialogInfo(
									AppController.getInstance().getLocalizedString(R.string.title_attention),
									success,
									false,
									-1,
									data.requestId));
			}

			EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.PASSWORD_CHANGE_SUCCESSFUL));

		} else {
			// getErrorMessage is given the localized unknown-error text as its default. Unlike the
			// success path, no AppEvent is posted here.
			final String errorMsg = data.getErrorMessage(AppController.getInstance().getLocalizedString(R.string.msg_unknown_error_body));

			AppController.getInstance().enqueueNotification(
								new AlertDialogInfo(
								null,
								errorMsg,
								true,
								3500,
								data.requestId));
		}
		return;
	}
}
