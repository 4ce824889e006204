package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Hides the keyboard on dialog close
 */
class VoucherDialogCancelListener implements DialogInterface.OnClickListener {

    /** reference to the outer activity */
    final ConfirmBookingActivity activity;
    /** pointer to the dialog's text field */
    final EditText voucherField;

    /**
     * Closes the voucher dialog without changes and hides the keyboard.
     */
    VoucherDialogCancelListener(ConfirmBookingActivity activity, EditText voucherField) {
        this.activity = activity;
        this.voucherField = voucherField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hideKeyboard(voucherField);
        // This resets notesDialogVisible, while the OK listener resets voucherDialogVisible.
        activity.notesDialogVisible = false;
    }
}
