package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.model.AlertDialogInfo;

import utilslib.Validator;

/**
 * Implements the callback used to request a password reset e-mail on dialog OK
 */
class PasswordResetDialogListener implements DialogInterface.OnClickListener {

    /** reference to the outer activity */
    final UserProfileActivity activity;
    /** pointer to the text field containing the e-mail */
    final EditText emailField;

    PasswordResetDialogListener(UserProfileActivity activity, EditText emailField) {
        this.activity = activity;
        this.emailField = emailField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The address is trimmed before it is validated and sent.
        String email = emailField.getText().toString().trim();
        if (Validator.isValidEmail(email)) {
            final PasswordResetCallback resetCallback = new PasswordResetCallback(this);
            // The spinner is shown before the request goes out, and PasswordResetCallback hides it
            // when the response arrives.
            activity.showBusySpinner();
            EstimateRequester.requestPasswordReset(activity.getConfig(), email, resetCallback);
        } else {
            AppController.getInstance().enqueueNotification(new AlertDialogInfo(
                    activity.getLocalizedString(R.string.dialog_error_title),
                    activity.getLocalizedString(R.string.input_error_email_invalid), true, 7000, -1));
        }
        // This step runs on both the valid and the invalid path, so the keyboard closes and the
        // visibility flag resets even after a validation error.
        activity.hideKeyboard(emailField);
        activity.passwordResetDialogVisible = false;
    }
}
