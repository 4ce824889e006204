/*
 * Handles the server reply to a password reset request sent by PasswordResetDialogListener. It
 * first hides the busy spinner, then queues one dialog: titled as an attention notice on success
 * and as an error on failure. Both branches prefer the server's message and fall back to a
 * localized text, the e-mail-sent note on success or a generic error otherwise.
 */
package com.dorsavia.passenger;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.AlertDialogInfo;

class PasswordResetCallback extends ServerCallback {

    final PasswordResetDialogListener dialogListener;

    PasswordResetCallback(PasswordResetDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onResponse(RequestFailedEvent fail) {
        dialogListener.activity.hideBusySpinner();
        if (!fail.isError()) {
            String defaultMessage = dialogListener.activity
                    .getLocalizedString(R.string.password_change_email_sent);
            String message = fail.getErrorMessage(defaultMessage);
            // The success dialog passes false as its third argument, where the error dialog passes
            // true. Both use 7000 and carry the request id.
            AppController.getInstance().enqueueNotification(new AlertDialogInfo(
                    dialogListener.activity.getLocalizedString(R.string.title_attention),
                    message, false, 7000, fail.requestId));
        } else {
            String defaultMessage = dialogListener.activity
                    .getLocalizedString(R.string.generic_unexpected_error);
            String message = fail.getErrorMessage(defaultMessage);
            AppController.getInstance().enqueueNotification(new AlertDialogInfo(
                    dialogListener.activity.getLocalizedString(R.string.dialog_error_title),
                    message, true, 7000, fail.requestId));
        }
    }

}
