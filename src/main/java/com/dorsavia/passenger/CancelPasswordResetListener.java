package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Closes the password reset dialog without sending anything, keeping the activity's visibility
 * flag in line with the OK path.
 */
class CancelPasswordResetListener implements DialogInterface.OnClickListener {

    /** reference to the outer activity */
    final UserProfileActivity activity;
    /** pointer to the text field containing the e-mail */
    final EditText emailField;

    CancelPasswordResetListener(UserProfileActivity activity, EditText emailField) {
        this.activity = activity;
        this.emailField = emailField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hideKeyboard(emailField);
        // This flag must be reset here as well as on OK, or the activity would still treat the
        // dialog as open.
        activity.passwordResetDialogVisible = false;
    }
}
