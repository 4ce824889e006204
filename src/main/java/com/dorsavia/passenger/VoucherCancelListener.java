/*
 * Cancel handler for the voucher dialog in ConfirmBookingActivity: it hides the soft keyboard for
 * the voucher field and clears the activity's voucherDialogVisible flag, touching nothing else.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Closes the voucher dialog without changes.
 */
class VoucherCancelListener implements DialogInterface.OnClickListener {

    final ConfirmBookingActivity activity;
    final EditText voucherField;

    VoucherCancelListener(ConfirmBookingActivity activity, EditText voucherField) {
        this.activity = activity;
        this.voucherField = voucherField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hideKeyboard(voucherField);
        activity.voucherDialogVisible = false;
    }
}
